#extension GL_OES_EGL_image_external : require
precision mediump float;
uniform samplerExternalOES u_CameraTexture;
uniform sampler2D u_CpuImageTexture;
uniform float u_SplitterPosition;
varying vec2 v_TexCoord;
varying float v_ScreenX;

// Left of the splitter: the camera texture; right of it: the grey CPU image.
void main() {
    if (v_ScreenX < u_SplitterPosition) {
        gl_FragColor = texture2D(u_CameraTexture, v_TexCoord);
    } else {
        float grey = texture2D(u_CpuImageTexture, v_TexCoord).r;
        gl_FragColor = vec4(grey, grey, grey, 1.0);
    }
}

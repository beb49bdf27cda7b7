attribute vec4 a_Position;
attribute vec2 a_TexCoord;
varying vec2 v_TexCoord;
varying float v_ScreenX;

void main() {
    gl_Position = a_Position;
    v_TexCoord = a_TexCoord;
    v_ScreenX = (a_Position.x + 1.0) * 0.5;
}

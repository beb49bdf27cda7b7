// Stand-in for the uni-app SDK: the attributes of a component's tag.
package io.dcloud.feature.uniapp.ui.action;

public class AbsComponentData {
}

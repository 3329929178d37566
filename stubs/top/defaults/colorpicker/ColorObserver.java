// Stand-in for the top.defaults colour picker (top.defaults:colorpicker): told each colour the picker takes (not served by the registries here).
package top.defaults.colorpicker;

public interface ColorObserver {
    void onColor(int color, boolean fromUser, boolean shouldPropagate);
}

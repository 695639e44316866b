// Stand-in for the map SDK's UI settings: the stand-in map draws no zoom controls, so the flag is ignored.
package com.amap.api.maps;

public class UiSettings {

    public void setZoomControlsEnabled(boolean enabled) {
    }
}

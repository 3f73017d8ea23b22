// Stands in for the offline map SDK com.zentatec.ngx, which cannot be had: only what the app calls.
package com.zentatec.ngx.map;

import com.zentatec.ngx.SKCoordinate;

import java.util.ArrayList;
import java.util.List;

public class SKPolyline {
    private List<SKCoordinate> nodes = new ArrayList<>();
    private float[] color;
    private float[] outlineColor;
    private int lineSize;
    int identifier;

    public void setNodes(List<SKCoordinate> nodes) {
        this.nodes = new ArrayList<>(nodes);
    }

    public void setColor(float[] color) {
        this.color = color;
    }

    public void setOutlineColor(float[] color) {
        outlineColor = color;
    }

    public void setLineSize(int size) {
        lineSize = size;
    }

    public void setIdentifier(int identifier) {
        this.identifier = identifier;
    }
}

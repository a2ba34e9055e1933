// Stands in for the Paper API: a display entity's placement and facing.
package org.bukkit.entity;

import org.bukkit.util.Transformation;

public class Display extends Entity {
    public enum Billboard { CENTER }

    private Transformation transformation;
    private Billboard billboard;

    public void setTransformation(Transformation transformation) { this.transformation = transformation; }

    public void setBillboard(Billboard billboard) { this.billboard = billboard; }
}

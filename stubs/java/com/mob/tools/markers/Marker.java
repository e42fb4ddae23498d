// Stand-in for the outside Mob core's marker interface.
package com.mob.tools.markers;

public interface Marker {
}

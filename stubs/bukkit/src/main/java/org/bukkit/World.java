/*
 * Stand-in for a world of the server; only its name is kept.
 */
package org.bukkit;

public class World {

    private final String name;

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}

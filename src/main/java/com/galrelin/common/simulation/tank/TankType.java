/*
 * Keeps exactly one TankType per Model, built in a static block in ordinal order so that of() can
 * find it by index. getAll returns that same shared list, not a copy.
 */
package com.galrelin.common.simulation.tank;

import java.util.ArrayList;
import java.util.List;

/** A kind of tank, one per model. */
public class TankType {
    public enum Model { AL80 }

    private static final List<TankType> ALL = new ArrayList<TankType>();
    static {
        // Filled in enum order, so each list position equals its Model's ordinal.
        for (Model m : Model.values()) ALL.add(new TankType(m));
    }

    public final Model name;

    private TankType(Model name) {
        this.name = name;
    }

    public static TankType of(Model model) {
        return ALL.get(model.ordinal());
    }

    public static List<TankType> getAll() {
        return ALL;
    }
}

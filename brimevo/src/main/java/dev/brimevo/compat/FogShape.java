package dev.brimevo.compat;

/** Fog shape whose id is its ordinal. */
public enum FogShape { SPHERE, CYLINDER; public int getId() { return ordinal(); } }

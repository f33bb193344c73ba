package dev.belnonor.sablebluemap.compat.sable;

import dev.belnonor.sablebluemap.vessel.VesselSnapshot;

/** Vessel sample plus an optional PNG preview captured on this tick. */
public record CapturedVessel(VesselSnapshot snapshot, byte[] iconPng) {
}

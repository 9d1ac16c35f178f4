package com.telvonor.horsepal1;

// Compile-time placeholders, not the screens: u30_0_horses_adapter starts these two, whose real
// sources (src/main/java) are still excluded from the build and need parts of later issues to compile.
// They live in this one file because the pom's exclude patterns (**/a14_graph.java, ...) would hide
// files of their own names. Delete a class here when its real source is brought into the build.

class a14_graph extends u10_base_activity {
}

class a15_read_beacons extends u10_base_activity {
}

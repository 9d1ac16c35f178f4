package com.telvonor.horsepal1;

/**
 * The media of a horse, started by a04_horse_dashboard with HORSE_PK (the horse's server id). Only
 * what the dashboard needs to compile: the media issue writes the screen and replaces this file.
 */
public class a19_media extends u10_base_activity {
}

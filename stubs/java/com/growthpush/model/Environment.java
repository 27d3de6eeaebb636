/*
 * Stand-in for GrowthPush (com.growthpush.model), which no Maven registry serves.
 */
package com.growthpush.model;

public enum Environment {
    production
}

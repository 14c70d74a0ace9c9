package com.adjust.sdk;

/**
 * Stand-in for the Adjust SDK (stubs/): the install's attribution. Without Adjust's servers the
 * stand-in never attributes, so none is made.
 */
public class AdjustAttribution {
}

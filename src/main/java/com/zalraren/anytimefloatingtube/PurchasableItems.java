package com.zalraren.anytimefloatingtube;

/**
 * Element type of Setting's purchasableItems list.
 */
public class PurchasableItems {
}

package com.zalraren.anytimefloatingtube;

/**
 * Element type of Setting's purchasableItemses list.
 */
public class PurchasableItems {
}

/*
 * Empty class with no fields or methods, so it carries no state.
 */
package com.bravano.vvportal.holder.item;

public class ItemHolderA {
}

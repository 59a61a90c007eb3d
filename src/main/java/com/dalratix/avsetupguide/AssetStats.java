/*
 * Mutable totals and validity flag filled in by measureAssets' recursive walk.
 */
package com.dalratix.avsetupguide;

final class AssetStats {
	public long expectedSize = 0;
	public long actualSize = 0;
	public boolean valid = false;
}

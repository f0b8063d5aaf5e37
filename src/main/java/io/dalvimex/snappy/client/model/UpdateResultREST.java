/*
 * Server reply about app updates: an optional app link and whether the upgrade is mandatory.
 */
package io.dalvimex.snappy.client.model;

import androidx.annotation.Nullable;

public class UpdateResultREST {
	@Nullable public String appUrl;

	public boolean forceUpgrade = false;
}

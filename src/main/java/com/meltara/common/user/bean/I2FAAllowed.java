/*
 * Exposes a user's two-factor settings: enabled, forced, and a prompt count.
 */
package com.meltara.common.user.bean;

public interface I2FAAllowed {

	public boolean is2FAEnabled();

	public boolean is2FAForced();

	public Long getPromptCount();
}

/*
 * Holds login timing as two long values, lastLogin and loginStart, plus a hasLogo flag, all 0 or
 * false until set.
 */
package de.zalritro.idgard.dto;

import java.io.Serializable;

public class LastLogin implements Serializable{
		private boolean hasLogo;
		private long lastLogin, loginStart;

		public long getLoginStart() {
			return loginStart;
		}

		public void setLoginStart(long loginStart) {
			this.loginStart = loginStart;
		}

		public long getLastLogin() {
			return lastLogin;
		}

		public void setLastLogin(long lastLogin) {
			this.lastLogin = lastLogin;
		}

		public boolean isHasLogo() {
			return hasLogo;
		}

		public void setHasLogo(boolean hasLogo) {
			this.hasLogo = hasLogo;
		}
		
}

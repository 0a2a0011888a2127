/*
 * Checks SitePermissionRule.matches. The site, port included, is compared ignoring case. The
 * command is compared ignoring case unless the rule's command is "*", which matches every command.
 * A null site in the call or in the rule matches nothing.
 */
package org.galdanor.signer.serpro.desktop.authorization;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.galdanor.signer.serpro.desktop.authorization.SitePermissionRule.Duration;
import org.galdanor.signer.serpro.desktop.authorization.SitePermissionRule.Permission;
import org.junit.jupiter.api.Test;

class SitePermissionRuleTest {

	@Test
	void ruleMatchesItsSiteAndCommandOrEveryCommand() {
		SitePermissionRule sign = new SitePermissionRule("portal.example:8443", "sign", Permission.PERMITIDO,
				Duration.SESSAO);
		assertTrue(sign.matches("PORTAL.example:8443", "SIGN"));
		assertFalse(sign.matches("portal.example:8443", "verify"));
		assertFalse(sign.matches("portal.example", "sign"));
		assertFalse(sign.matches(null, "sign"));

		SitePermissionRule all = new SitePermissionRule("portal.example:8443", "*", Permission.PERMITIDO,
				Duration.SESSAO);
		assertTrue(all.matches("portal.example:8443", "verify"));
		// A rule with a null site matches no site, even with "*".
		assertFalse(new SitePermissionRule(null, "*", Permission.PERMITIDO, Duration.SESSAO)
				.matches("portal.example:8443", "sign"));
	}
}

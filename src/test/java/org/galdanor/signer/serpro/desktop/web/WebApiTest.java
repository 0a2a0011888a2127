/*
 * Runs commands through Execute and the statically imported req and call helpers, passing
 * different page origins, and drives the AuthorizationManager singleton directly. The manager is
 * shared by every test, and its permanent rules are written to site-permissions.json under
 * user.home/.serpro. For that reason cleanUp removes the rules of each site the tests use and
 * closes leftover dialogs after every test. Dialog answers are given by a click thread that is
 * started before the call that opens the dialog.
 */
package org.galdanor.signer.serpro.desktop.web;

import static org.galdanor.signer.serpro.desktop.command.Api.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.galdanor.signer.serpro.desktop.authorization.SitePermissionRule.Duration.*;

import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.galdanor.signer.serpro.desktop.DesktopFixture;
import org.galdanor.signer.serpro.desktop.SerproSignerConfigurations;
import org.galdanor.signer.serpro.desktop.authorization.AccessDeniedException;
import org.galdanor.signer.serpro.desktop.authorization.AuthorizationDialog;
import org.galdanor.signer.serpro.desktop.authorization.AuthorizationManager;
import org.galdanor.signer.serpro.desktop.authorization.AuthorizationService;
import org.galdanor.signer.serpro.desktop.authorization.SitePermissionRule;
import org.galdanor.signer.serpro.desktop.authorization.SitePermissionRule.Permission;
import org.galdanor.signer.serpro.desktop.exception.InterpreterException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;

/** What Execute checks before a command runs, and the site authorization it rests on. */
class WebApiTest {

    /**
     * getInstance returns the same manager in every test, so rules added here stay for later tests
     * unless cleanUp removes them.
     */
    static final AuthorizationManager rules = AuthorizationManager.getInstance();

    @BeforeAll
    static void setUp() {
        // Calling DesktopFixture.get() once before any test makes the shared fixture ready before
        // Execute or the manager is used.
        DesktopFixture.get();
    }

    @AfterEach
    void cleanUp() {
        // This list must name every site a test adds rules for. A site left out keeps its rules,
        // including the saved permanent ones, for the tests that follow.
        for (String site : new String[] { "https://bloqueado.example", "https://portal.example", "https://novo.example",
                "https://outro.example" }) {
            rules.removeAllRulesForSite(site);
        }
        closeDialogs();
    }

    static SitePermissionRule rule(String site, String command, Permission p, SitePermissionRule.Duration d) {
        return new SitePermissionRule(site, command, p, d);
    }

    @Test
    void unknownCommandAndNotJson() throws Exception {
        // An unknown command comes back as an error field in the reply. Text that is not JSON
        // throws InterpreterException, and JSON with no command field throws a RuntimeException.
        assertTrue(call(req("naoexiste")).get("error").getAsString().startsWith("Comando não localizado"));
        assertThrows(InterpreterException.class, () -> new Execute().executeCommand("isto não é json {", "127.0.0.1"));
        assertThrows(RuntimeException.class, () -> new Execute().executeCommand("{\"requestId\":\"1\"}", "127.0.0.1"));
    }

    @Test
    void savedBlockDeniesANonLocalOriginAndSurvivesARestart() throws Exception {
        // The command "*" makes the block cover every command, including listcerts.
        rules.addPermanentRule(rule("https://bloqueado.example", "*", Permission.BLOQUEADO, PERMANENTE));
        JsonObject denied = call(req("listcerts"), "https://bloqueado.example");
        assertEquals("ACCESS_DENIED_BY_USER", denied.get("errorCode").getAsString());
        // the same command from a local page is never asked about
        assertEquals(1, call(req("listcerts"), "https://localhost:8443").getAsJsonArray("certificates").size());

        // Adding a permanent rule must also save it: the file under user.home is checked for the
        // site.
        Path saved = Path.of(System.getProperty("user.home"), ".serpro", "site-permissions.json");
        assertTrue(Files.readString(saved).contains("https://bloqueado.example"));
        // The private constructor is called through reflection to build a second manager, as a
        // restart would, without replacing the singleton. That manager finds the block for "sign",
        // so the "*" rule was reloaded from the file.
        Constructor<AuthorizationManager> c = AuthorizationManager.class.getDeclaredConstructor();
        c.setAccessible(true);
        SitePermissionRule reloaded = c.newInstance().findRule("https://bloqueado.example", "sign");
        assertEquals(Permission.BLOQUEADO, reloaded.getPermission());
    }

    @Test
    void managerRules() {
        String site = "https://portal.example";
        rules.addSessionRule(rule(site, "sign", Permission.BLOQUEADO, SESSAO));
        // The rule was added for "sign" but is found with "SIGN", so command lookup ignores case.
        // "verify" has no rule of its own, so it returns null.
        assertEquals(Permission.BLOQUEADO, rules.findRule(site, "SIGN").getPermission());
        assertNull(rules.findRule(site, "verify"));
        // a permanent rule wins over a session rule
        rules.addPermanentRule(rule(site, "*", Permission.PERMITIDO, PERMANENTE));
        assertEquals(Permission.PERMITIDO, rules.findRule(site, "sign").getPermission());
        assertEquals(Permission.PERMITIDO, rules.findRule(site, "verify").getPermission());
        // a new permanent rule for the same site and command replaces the old one
        rules.addPermanentRule(rule(site, "*", Permission.BLOQUEADO, PERMANENTE));
        // Adding "*" again for the same site leaves exactly one permanent rule for that site, and
        // the lookup now returns BLOQUEADO.
        assertEquals(1, rules.getPermanentRules().stream().filter(r -> site.equals(r.getSite())).count());
        assertEquals(Permission.BLOQUEADO, rules.findRule(site, "verify").getPermission());
        assertNull(rules.findRule("https://outro.example", "sign"));
        // After removeAllRulesForSite, "sign" has no rule left at all: the permanent rule and the
        // earlier session rule are both gone.
        rules.removeAllRulesForSite(site);
        assertNull(rules.findRule(site, "sign"));
    }

    @Test
    void noSavedPasswordNeedsNoAuthorization() throws Exception {
        SerproSignerConfigurations cfg = SerproSignerConfigurations.getInstance();
        rules.addPermanentRule(rule("https://bloqueado.example", "*", Permission.BLOQUEADO, PERMANENTE));
        assertThrows(AccessDeniedException.class,
                () -> new AuthorizationService().checkAuthorization("https://bloqueado.example", "sign", false));
        // With saveCertificateFilePass false, isAuthorizationRequired is false, and
        // checkAuthorization returns normally even for a site with a saved block.
        cfg.setSaveCertificateFilePass(false);
        try {
            assertFalse(rules.isAuthorizationRequired());
            new AuthorizationService().checkAuthorization("https://bloqueado.example", "sign", false);
        } finally {
            // The setting is restored in finally so that later tests again run with authorization
            // required.
            cfg.setSaveCertificateFilePass(true);
        }
    }

    @Test
    void aNewSiteIsAskedAndTheAnswerRemembered() throws Exception {
        String site = "https://novo.example";
        // The click thread is started first, because call blocks until someone answers the dialog
        // it opens. assertTimeoutPreemptively limits that wait to 40 seconds.
        Thread answer = click(AuthorizationDialog.class, "Permitir sempre");
        JsonObject first = assertTimeoutPreemptively(Duration.ofSeconds(40), () -> call(req("listcerts"), site));
        answer.join(5000);
        assertEquals(1, first.getAsJsonArray("certificates").size(), first.toString());
        // "Permitir sempre" leaves a PERMITIDO, PERMANENTE rule that is found when looking up
        // "cryptocommand".
        SitePermissionRule r = rules.findRule(site, "cryptocommand");
        assertEquals(Permission.PERMITIDO, r.getPermission());
        assertEquals(PERMANENTE, r.getDuration());
        // asked no more: another command runs at once
        assertFalse(assertTimeoutPreemptively(Duration.ofSeconds(20), () -> call(req("logoutpkcs11"), site)).has("errorCode"));

        String blocked = "https://outro.example";
        answer = click(AuthorizationDialog.class, "Bloquear sempre");
        JsonObject denied = assertTimeoutPreemptively(Duration.ofSeconds(40), () -> call(req("listcerts"), blocked));
        answer.join(5000);
        assertEquals("ACCESS_DENIED_BY_USER", denied.get("errorCode").getAsString());
        // "Bloquear sempre" was answered for listcerts, yet the lookup for "sign" is also
        // BLOQUEADO, so the stored block covers other commands too.
        assertEquals(Permission.BLOQUEADO, rules.findRule(blocked, "sign").getPermission());
    }
}

/*
 * Runs the webapp's token filter and the REST API's ProcessEngineAuthenticationFilter directly on
 * mock requests. The in-memory engine is registered with the runtime container, so that a lookup
 * by the name "default" reaches it. runTokenFilter records whether the chain ran and which
 * Authentications were current inside it; runRestFilter records the engine's current
 * authentication inside its chain. Tokens are signed with the same app.token.secret that
 * TokenUtils verifies against. After each test, both the Camunda and the Spring Security
 * thread-bound authentication are cleared.
 */
package io.briletix.bpm.identity.plugin.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;

import io.briletix.bpm.identity.plugin.CronIdentityProviderPlugin;

import java.util.Date;
import java.util.List;

import javax.servlet.http.Cookie;

import org.camunda.bpm.container.RuntimeContainerDelegate;
import org.camunda.bpm.engine.ProcessEngine;
import org.camunda.bpm.engine.impl.cfg.ProcessEngineConfigurationImpl;
import org.camunda.bpm.engine.impl.cfg.StandaloneInMemProcessEngineConfiguration;
import org.camunda.bpm.engine.impl.identity.Authentication;
import org.camunda.bpm.engine.rest.security.auth.ProcessEngineAuthenticationFilter;
import org.camunda.bpm.webapp.impl.security.auth.Authentications;
import org.camunda.bpm.webapp.impl.security.auth.UserAuthentication;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The webapp's token sign-in and the REST API's Spring Security sign-in, with the engine that the
 * plug-in joins registered as "default".
 */
class CronWebSignInTest {

    private static ProcessEngine engine;

    /**
     * JUnit creates a fresh test instance for each test by default, so this filter and the fields
     * below start clean every time.
     */
    private final CronAuthenticationTokenFilter tokenFilter = new CronAuthenticationTokenFilter();

    /**
     * Set by the chain lambda in runTokenFilter; it shows that the filter passed the request on
     * even when it signed no one in.
     */
    private boolean chainRan;

    /**
     * The Authentications current on the thread while the chain runs; it stays null when the
     * filter set none.
     */
    private Authentications chainAuthentications;

    /**
     * What the engine reports as the current authentication inside the REST filter's chain; it
     * stays null if that chain never ran.
     */
    private Authentication restAuthentication;

    @BeforeAll
    static void startEngine() {
        ProcessEngineConfigurationImpl configuration = new StandaloneInMemProcessEngineConfiguration();
        configuration.setProcessEnginePlugins(List.of(new CronIdentityProviderPlugin()));
        engine = configuration.buildProcessEngine();
        // Registering the engine lets both filters resolve the engine named "default" by name.
        RuntimeContainerDelegate.INSTANCE.get().registerProcessEngine(engine);
    }

    @AfterAll
    static void closeEngine() {
        // Unregistered before closing, so the container is not left holding a closed engine.
        RuntimeContainerDelegate.INSTANCE.get().unregisterProcessEngine(engine);
        engine.close();
    }

    @AfterEach
    void clearAuthentications() {
        Authentications.clearCurrent();
        // Both stores are bound to the thread, and the test thread is reused, so a login left here
        // would carry into the next test.
        SecurityContextHolder.clearContext();
    }

    @Test
    void signsTheRequestAndItsSessionInAsTheTokensUserWithTheUsersGroups() throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("X-AUTH-TOKEN", token("alice", 60));
        runTokenFilter(request);

        // The filter stores the user in the session's Authentications, where the webapp's own
        // authentication filter reads it. The group ids come from the plug-in, which gives alice
        // her two groups.
        UserAuthentication authentication = (UserAuthentication) Authentications.getFromSession(request.getSession())
                .getAuthenticationForProcessEngine("default");
        assertEquals("alice", authentication.getName());
        assertEquals(List.of("Administrators", "Sales"), authentication.getGroupIds());
        assertEquals("alice", chainAuthentications.getAuthenticationForProcessEngine("default").getName());
        // The thread is handed back without the user, so its next request does not run as alice.
        assertNull(Authentications.getCurrent());
    }

    @Test
    void readsTheTokenFromTheCookieWhenTheHeaderIsBlank() throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest();
        // A blank header counts as no header, so the filter falls back to the X-AUTH-TOKEN cookie.
        request.addHeader("X-AUTH-TOKEN", " ");
        request.setCookies(new Cookie("X-AUTH-TOKEN", token("bob", 60)));
        runTokenFilter(request);

        assertEquals("bob", chainAuthentications.getAuthenticationForProcessEngine("default").getName());
    }

    @Test
    void leavesARequestWithAnExpiredOrNoTokenUnauthenticated() throws Exception {
        MockHttpServletRequest expired = new MockHttpServletRequest();
        // Expired sixty seconds ago but still correctly signed: getUsernameFromToken would still
        // return alice, so only the expiry check refuses it.
        expired.addHeader("X-AUTH-TOKEN", token("alice", -60));
        for (MockHttpServletRequest request : List.of(expired, new MockHttpServletRequest())) {
            chainRan = false;
            runTokenFilter(request);

            // A refused request gets no session, and its chain still runs, with no current
            // Authentications.
            assertNull(request.getSession(false));
            assertNull(chainAuthentications);
            assertTrue(chainRan);
        }
    }

    @Test
    void makesTheSpringSecurityLoginTheRestApisUser() throws Exception {
        // Stands for a Spring Security login. Its authority names are expected to become the REST
        // user's group ids unchanged.
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(
                "alice", null, List.of(new SimpleGrantedAuthority("ROLE_ADMIN"))));
        runRestFilter();

        assertEquals("alice", restAuthentication.getUserId());
        assertEquals(List.of("ROLE_ADMIN"), restAuthentication.getGroupIds());
    }

    @Test
    void refusesTheRestApiWithoutALoginOrWithAnEmptyName() throws Exception {
        // With no authentication in the security context, the REST filter answers 401 and does not
        // run the chain.
        assertEquals(401, runRestFilter().getStatus());

        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken("", null));
        assertEquals(401, runRestFilter().getStatus());
        // Neither refused request reached the chain, so nothing was recorded.
        assertNull(restAuthentication);
    }

    private void runTokenFilter(MockHttpServletRequest request) throws Exception {
        tokenFilter.init(new MockFilterConfig());
        tokenFilter.doFilter(request, new MockHttpServletResponse(), (req, res) -> {
            chainRan = true;
            chainAuthentications = Authentications.getCurrent();
        });
    }

    private MockHttpServletResponse runRestFilter() throws Exception {
        MockFilterConfig config = new MockFilterConfig();
        // The same init parameter as the example host's registration, so the filter creates
        // CronWebAuthenticationProvider from its class name.
        config.addInitParameter("authentication-provider", CronWebAuthenticationProvider.class.getName());
        ProcessEngineAuthenticationFilter restFilter = new ProcessEngineAuthenticationFilter();
        restFilter.init(config);

        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/engine-rest/user");
        request.setServletPath("/engine-rest");
        MockHttpServletResponse response = new MockHttpServletResponse();
        restFilter.doFilter(request, response,
                (req, res) -> restAuthentication = engine.getIdentityService().getCurrentAuthentication());
        return response;
    }

    /**
     * secondsToExpiry of 60 gives an expiry one minute ahead, and -60 one minute in the past.
     * Multiplying by 1000L keeps the millisecond sum in long arithmetic.
     */
    private static String token(String username, int secondsToExpiry) {
        return JWT.create()
                .withSubject(username)
                .withExpiresAt(new Date(System.currentTimeMillis() + secondsToExpiry * 1000L))
                .sign(Algorithm.HMAC256(System.getProperty("app.token.secret")));
    }
}

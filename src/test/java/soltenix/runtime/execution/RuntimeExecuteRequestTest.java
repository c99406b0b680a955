/*
 * Tests that pin RuntimeExecuteRequest's contract. Shorter constructors fill defaults, and a blank
 * or padded trace policy is normalised. The package list is capped at sixteen and held as a
 * read-only copy, and variables are isolated from outside changes. PluginAdmission JSON is parsed
 * strictly, and PluginPackageRef requires a lowercase 64-character hex digest and non-null fields.
 * Shared helpers build fixtures so that each test varies only the input under study.
 */
package soltenix.runtime.execution;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import soltenix.runtime.execution.RuntimeExecuteRequest.PluginAdmission;
import soltenix.runtime.execution.RuntimeExecuteRequest.PluginPackageRef;

class RuntimeExecuteRequestTest {

    /**
     * The 16 characters repeated four times give 64 lowercase hex characters, the digest shape
     * that is accepted. Tests derive refused variants by uppercasing it, dropping a character or
     * adding one.
     */
    private static final String DIGEST = "0123456789abcdef".repeat(4);
    private static final File ZIP = new File("app.zip");

    /**
     * Refs differ only in key and file name, so a list of them has no duplicate keys.
     */
    private static PluginPackageRef ref(int n) {
        return new PluginPackageRef("pub", "key" + n, "1.0", DIGEST, new File("p" + n + ".zip"));
    }

    private static List<PluginPackageRef> refs(int count) {
        List<PluginPackageRef> refs = new ArrayList<>();
        for (int i = 0; i < count; i++) refs.add(ref(i));
        return refs;
    }

    /**
     * Fixes the other arguments: trace policy "all", admission generation 3, and null variables
     * and cleanup. Only the package list varies between tests.
     */
    private static RuntimeExecuteRequest full(List<PluginPackageRef> packages) {
        return new RuntimeExecuteRequest(ZIP, "app-1", "main.tpl", null, "all",
                new PluginAdmission(DIGEST, 3), packages, null);
    }

    /**
     * Checks the exact message as well as the type, so changing refusal wording breaks these
     * tests.
     */
    private static void refusedJson(String json, String message) {
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> PluginAdmission.fromJson(new JSONObject(json)));
        assertEquals(message, e.getMessage());
    }

    @Test
    void shorterConstructorsFillDefaults() {
        Runnable cleanup = () -> { };
        // With null variables, this five-argument form should default to "failed_steps", no
        // admission, empty packages and empty variables. It should keep the same cleanup instance.
        RuntimeExecuteRequest request = new RuntimeExecuteRequest(ZIP, "app-1", "main.tpl", null, cleanup);
        assertEquals("failed_steps", request.getTracePolicy());
        assertNull(request.getPluginAdmission());
        assertEquals(List.of(), request.getPluginPackages());
        assertEquals(Map.of(), request.getVariables());
        assertSame(cleanup, request.getCleanup());
        // The policy is trimmed, so " all " becomes "all", while an all-blank policy falls back to
        // the default.
        assertEquals("all", new RuntimeExecuteRequest(ZIP, "a", "m", Map.of(), " all ", null).getTracePolicy());
        assertEquals("failed_steps", new RuntimeExecuteRequest(ZIP, "a", "m", Map.of(), "  ", null).getTracePolicy());
    }

    @Test
    void fullRequestKeepsAdmissionAndUpToSixteenPackages() {
        List<PluginPackageRef> packages = refs(16);
        RuntimeExecuteRequest request = full(packages);
        assertEquals(DIGEST, request.getPluginAdmission().getDocumentTreeDigest());
        assertEquals(packages, request.getPluginPackages());
        // Clearing the caller's list after construction leaves sixteen entries, which shows the
        // request keeps its own copy.
        packages.clear();
        assertEquals(16, request.getPluginPackages().size());
        assertThrows(UnsupportedOperationException.class, () -> request.getPluginPackages().add(ref(0)));
        assertEquals(List.of(), full(null).getPluginPackages());
    }

    @Test
    void fullRequestRefusesSeventeenPackagesAndNullElements() {
        // Sixteen is the largest accepted count. A null element fails with NullPointerException
        // rather than the size message.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> full(refs(17)));
        assertEquals("Too many plugin packages", e.getMessage());
        assertThrows(NullPointerException.class, () -> full(Arrays.asList(ref(0), null)));
    }

    @Test
    void admissionIsReadFromJson() {
        PluginAdmission admission = PluginAdmission.fromJson(
                new JSONObject("{\"documentTreeDigest\":\"" + DIGEST + "\",\"registryGeneration\":5}"));
        assertEquals(DIGEST, admission.getDocumentTreeDigest());
        assertEquals(5, admission.getRegistryGeneration());
        // An integral double such as 5.0 is accepted as generation 5, unlike 5.5 below.
        assertEquals(5, PluginAdmission.fromJson(new JSONObject(
                "{\"documentTreeDigest\":\"" + DIGEST + "\",\"registryGeneration\":5.0}")).getRegistryGeneration());
        // Null JSON yields a null admission rather than an exception.
        assertNull(PluginAdmission.fromJson(null));
    }

    @Test
    void admissionJsonRefusesOtherShapes() {
        String keys = "Plugin admission accepts only documentTreeDigest and registryGeneration";
        String digest = "\"documentTreeDigest\":\"" + DIGEST + "\"";
        // An extra key, a missing key and a string-typed generation all produce the same key
        // message.
        refusedJson("{" + digest + ",\"registryGeneration\":5,\"extra\":1}", keys);
        refusedJson("{" + digest + "}", keys);
        refusedJson("{" + digest + ",\"registryGeneration\":\"5\"}", keys);
        refusedJson("{" + digest + ",\"registryGeneration\":5.5}", "Invalid registry generation");
        // This value is one above Long.MAX_VALUE, so it is refused instead of wrapping.
        refusedJson("{" + digest + ",\"registryGeneration\":9223372036854775808}", "Invalid registry generation");
        // A negative generation passes the number checks but fails the metadata check, as does an
        // uppercase digest.
        refusedJson("{" + digest + ",\"registryGeneration\":-1}", "Invalid plugin admission metadata");
        refusedJson("{\"documentTreeDigest\":\"" + DIGEST.toUpperCase() + "\",\"registryGeneration\":5}",
                "Invalid plugin admission metadata");
    }

    @Test
    void packageRefChecksDigestAndNulls() {
        assertEquals(DIGEST, ref(1).getSha256());
        // Null, uppercase, 63-character and 65-character digests all give the same message.
        for (String bad : new String[] {null, DIGEST.toUpperCase(), DIGEST.substring(1), DIGEST + "0"}) {
            IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                    () -> new PluginPackageRef("pub", "key", "1.0", bad, ZIP));
            assertEquals("Invalid plugin package digest", e.getMessage());
        }
        // A null publisher, key, version or file gives NullPointerException, unlike a null digest.
        assertThrows(NullPointerException.class, () -> new PluginPackageRef(null, "key", "1.0", DIGEST, ZIP));
        assertThrows(NullPointerException.class, () -> new PluginPackageRef("pub", null, "1.0", DIGEST, ZIP));
        assertThrows(NullPointerException.class, () -> new PluginPackageRef("pub", "key", null, DIGEST, ZIP));
        assertThrows(NullPointerException.class, () -> new PluginPackageRef("pub", "key", "1.0", DIGEST, null));
    }

    @Test
    void variablesCannotBeChangedFromOutside() {
        Map<String, Object> variables = new HashMap<>(Map.of("name", "value"));
        RuntimeExecuteRequest request = new RuntimeExecuteRequest(ZIP, "app-1", "main.tpl", variables, null);
        variables.put("name", "changed");
        // The getter's map accepts writes, yet neither change reaches the stored variables.
        request.getVariables().put("other", 1);
        assertEquals(Map.of("name", "value"), request.getVariables());
    }
}

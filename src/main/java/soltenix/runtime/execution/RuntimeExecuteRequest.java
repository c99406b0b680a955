/*
 * Carries everything needed to run one template application: the application ZIP, its id, the main
 * template, a variable map, a trace policy, a cleanup callback, and optional plugin admission
 * metadata with up to 16 plugin package references. The shorter constructors fill in defaults and
 * delegate to the eight-argument constructor, which does all normalization and validation, so any
 * instance that exists has already passed those checks. The variable map is copied on the way in
 * and again on each read, so neither the caller nor a reader can change the stored map.
 */
package soltenix.runtime.execution;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runtime execution request - contains the ZIP file and run context
 * 
 * This request encapsulates all the information needed to execute
 * a template application in the runtime environment.
 */
public final class RuntimeExecuteRequest {
    
    private final File applicationZip;
    private final String applicationId;
    private final String mainTemplateFile;
    private final Map<String, Object> variables;
    private final String tracePolicy;
    private final Runnable cleanup;
    private final PluginAdmission pluginAdmission;
    private final List<PluginPackageRef> pluginPackages;
    
    public RuntimeExecuteRequest(File applicationZip, String applicationId, 
                                 String mainTemplateFile, Map<String, Object> variables,
                                 Runnable cleanup) {
        // The trace policy defaults to "failed_steps", the same value the full constructor uses
        // for a null or blank policy.
        this(applicationZip, applicationId, mainTemplateFile, variables, "failed_steps", cleanup);
    }

    public RuntimeExecuteRequest(File applicationZip, String applicationId,
                                 String mainTemplateFile, Map<String, Object> variables,
                                 String tracePolicy, Runnable cleanup) {
        // Passes no admission and an empty package list, so a request built this way has no
        // plugins.
        this(applicationZip, applicationId, mainTemplateFile, variables,
                tracePolicy, null, List.of(), cleanup);
    }

    public RuntimeExecuteRequest(File applicationZip, String applicationId,
                                 String mainTemplateFile, Map<String, Object> variables,
                                 String tracePolicy, PluginAdmission pluginAdmission,
                                 List<PluginPackageRef> pluginPackages, Runnable cleanup) {
        this.pluginAdmission = pluginAdmission;
        // List.copyOf returns an unmodifiable list and throws NullPointerException on a null
        // element, so the getter can hand the list out directly.
        this.pluginPackages = pluginPackages == null ? List.of()
                : List.copyOf(pluginPackages);
        // The limit is checked before the remaining fields are set, so a list of 17 references fails
        // and no request is built.
        if (this.pluginPackages.size() > 16) {
            throw new IllegalArgumentException("Too many plugin packages");
        }
        this.applicationZip = applicationZip;
        this.applicationId = applicationId;
        this.mainTemplateFile = mainTemplateFile;
        // This is a shallow copy: the map is new, but its values are the caller's objects.
        this.variables = variables != null ? new HashMap<>(variables) : new HashMap<>();
        // A null or whitespace-only policy becomes "failed_steps"; any other policy is stored
        // trimmed, so " x " is kept as "x".
        this.tracePolicy = (tracePolicy == null || tracePolicy.trim().isEmpty()) ? "failed_steps" : tracePolicy.trim();
        this.cleanup = cleanup;
    }

    public static final class PluginAdmission {
        private final String documentTreeDigest;
        private final long registryGeneration;
        public PluginAdmission(String documentTreeDigest, long registryGeneration) {
            // matches needs the whole string to be exactly 64 lowercase hex characters, so an
            // uppercase digest is rejected; a generation of zero is allowed.
            if (documentTreeDigest == null || !documentTreeDigest.matches("[0-9a-f]{64}")
                    || registryGeneration < 0) {
                throw new IllegalArgumentException("Invalid plugin admission metadata");
            }
            this.documentTreeDigest = documentTreeDigest;
            this.registryGeneration = registryGeneration;
        }
        public String getDocumentTreeDigest() { return documentTreeDigest; }
        public long getRegistryGeneration() { return registryGeneration; }
        public static PluginAdmission fromJson(org.json.JSONObject json) {
            // A null object yields no admission, the same as the shorter constructors.
            if (json == null) return null;
            // With both keys required and length exactly 2, no extra keys can appear; a generation
            // sent as a string such as "5" fails the Number check.
            if (json.length() != 2 || !json.has("documentTreeDigest")
                    || !json.has("registryGeneration")
                    || !(json.get("documentTreeDigest") instanceof String)
                    || !(json.get("registryGeneration") instanceof Number)) {
                throw new IllegalArgumentException("Plugin admission accepts only "
                        + "documentTreeDigest and registryGeneration");
            }
            long generation;
            try {
                // Going through BigDecimal accepts 5.0 as 5 but throws for 5.5 or anything beyond
                // long range; negative values pass here and are rejected by the constructor.
                generation = new java.math.BigDecimal(json.get("registryGeneration")
                        .toString()).longValueExact();
            } catch (ArithmeticException invalid) {
                throw new IllegalArgumentException("Invalid registry generation", invalid);
            }
            return new PluginAdmission(json.getString("documentTreeDigest"), generation);
        }
    }

    public static final class PluginPackageRef {
        private final String publisher;
        private final String pluginKey;
        private final String packageVersion;
        private final String sha256;
        private final File file;
        public PluginPackageRef(String publisher, String pluginKey, String packageVersion,
                                String sha256, File file) {
            this.publisher = java.util.Objects.requireNonNull(publisher);
            this.pluginKey = java.util.Objects.requireNonNull(pluginKey);
            this.packageVersion = java.util.Objects.requireNonNull(packageVersion);
            // Uses the same 64-character lowercase hex rule as the admission digest.
            if (sha256 == null || !sha256.matches("[0-9a-f]{64}")) {
                throw new IllegalArgumentException("Invalid plugin package digest");
            }
            this.sha256 = sha256;
            this.file = java.util.Objects.requireNonNull(file);
        }
        public String getPublisher() { return publisher; }
        public String getPluginKey() { return pluginKey; }
        public String getPackageVersion() { return packageVersion; }
        public String getSha256() { return sha256; }
        public File getFile() { return file; }
    }
    
    public File getApplicationZip() {
        return applicationZip;
    }
    
    public String getApplicationId() {
        return applicationId;
    }
    
    public String getMainTemplateFile() {
        return mainTemplateFile;
    }
    
    public Map<String, Object> getVariables() {
        // Each call returns a new map, so changes made to the result do not reach the request.
        return new HashMap<>(variables);
    }

    public String getTracePolicy() {
        return tracePolicy;
    }
    
    public Runnable getCleanup() {
        return cleanup;
    }

    public PluginAdmission getPluginAdmission() { return pluginAdmission; }
    public List<PluginPackageRef> getPluginPackages() { return pluginPackages; }
}

/*
 * Builds a RuntimeExecuteRequest from command-line arguments and prints its fields. The first five
 * arguments fill the request's fixed slots, with the fifth parsed as plugin-admission JSON. Later
 * arguments become template variables. Plugin packages and cleanup are passed as null. A refused
 * request exits with status 1, and too few arguments exit with status 2.
 */
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;
import soltenix.runtime.execution.RuntimeExecuteRequest;
import soltenix.runtime.execution.RuntimeExecuteRequest.PluginAdmission;

/**
 * Builds a request from the command line and prints what it holds.
 * Arguments: zip, application id, main template, trace policy, admission JSON, then name=value variables.
 */
public class RunRequest {
    public static void main(String[] args) {
        if (args.length < 5) {
            System.err.println("usage: RunRequest zip id template tracePolicy admissionJson [name=value ...]");
            System.exit(2);
        }
        Map<String, Object> variables = new HashMap<>();
        for (int i = 5; i < args.length; i++) {
            // The limit of 2 keeps any further '=' inside the value, so "a=b=c" gives name "a" and
            // value "b=c". An argument with no '=' maps to an empty string, and a repeated name
            // keeps its last value.
            String[] pair = args[i].split("=", 2);
            variables.put(pair[0], pair.length > 1 ? pair[1] : "");
        }
        try {
            // Because null packages become an empty list, the package count printed below is 0.
            RuntimeExecuteRequest request = new RuntimeExecuteRequest(new File(args[0]), args[1], args[2],
                    variables, args[3], PluginAdmission.fromJson(new JSONObject(args[4])), null, null);
            PluginAdmission admission = request.getPluginAdmission();
            System.out.println("id: " + request.getApplicationId());
            System.out.println("template: " + request.getMainTemplateFile());
            System.out.println("trace policy: " + request.getTracePolicy());
            System.out.println("admission digest: " + admission.getDocumentTreeDigest());
            System.out.println("admission generation: " + admission.getRegistryGeneration());
            System.out.println("variables: " + request.getVariables());
            System.out.println("plugin packages: " + request.getPluginPackages().size());
        } catch (IllegalArgumentException | JSONException e) {
            System.err.println("refused: " + e.getMessage());
            System.exit(1);
        }
    }
}

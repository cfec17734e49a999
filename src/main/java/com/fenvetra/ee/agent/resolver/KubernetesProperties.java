package com.fenvetra.ee.agent.resolver;

/**
 * Static constants for name/value pairs used to resolve Kubernetes agent resolvers
 */
public class KubernetesProperties {

    public static final String KUBERNETES_PORT_ENV_VAR = "KUBERNETES_PORT";
    public static final String KUBERNETES_SERVICE_HOST_ENV_VAR = "KUBERNETES_SERVICE_HOST";
    public static final String KUBERNETES_SERVICE_PORT_ENV_VAR = "KUBERNETES_SERVICE_PORT";
    public static final String APPD_KUBERNETES_ENV_VAR = "APPDYNAMICS_AGENT_KUBERNETES";
    /**
     * Either this environment variable or the system property below names the container info fetch
     * service.
     */
    public static final String APPDYNAMICS_CONTAINERINFO_FETCH_SERVICE_ENV_VAR = "APPDYNAMICS_CONTAINERINFO_FETCH_SERVICE";
    public static final String APPDYNAMICS_CONTAINERINFO_FETCH_SERVICE_SYS_PROP = "appdynamics.containerinfo.fetch.service";

    public static final String HOSTNAME_ENV_VAR = "HOSTNAME";

    public static final String APPDYNAMICS_CONTAINER_NAME_ENV_VAR = "APPDYNAMICS_CONTAINER_NAME";
    public static final String APPDYNAMICS_CONTAINER_NAME_SYS_PROP = "appdynamics.container.name";
    public static final String APPDYNAMICS_POD_NAME_ENV_VAR = "APPDYNAMICS_POD_NAME";
    public static final String APPDYNAMICS_POD_NAME_SYS_PROP = "appdynamics.pod.name";
    public static final String APPDYNAMICS_POD_NAMESPACE_ENV_VAR = "APPDYNAMICS_POD_NAMESPACE";
    public static final String APPDYNAMICS_POD_NAMESPACE_SYS_PROP = "appdynamics.pod.namespace";

    /**
     * Upper bound on retries when fetching container info; the default below applies when neither
     * this property nor the environment variable is set.
     */
    public static final String APPDYNAMICS_CONTAINERINFO_MAX_RETRY_COUNT_SYS_PROP = "appdynamics.containerinfo.max.retry.count";
    public static final String APPDYNAMICS_CONTAINERINFO_MAX_RETRY_COUNT_ENV_PROP = "APPDYNAMICS_CONTAINERINFO_MAX_RETRY_COUNT";
    public static final int APPDYNAMICS_CONTAINERINFO_MAX_RETRY_COUNT_DEFAULT = 15;


    // The following constants are related to the location/names of configuration (crt/token) files
    // needed for secure communication with the Kubernetes API
    public static final String Kube_ServiceAcct_Dir_Path = "/var/run/secrets/kubernetes.io/serviceaccount";
    /**
     * File names resolved relative to the service account directory above.
     */
    public static final String Kube_Api_Cert_File = "ca.crt";
    public static final String Kube_Api_Token_File = "token";
    public static final String Kube_Api_Namespace_File = "namespace";

    // We allow the Kubernetes resolver to be turned on/off via a System property
    public static final String DISABLE_KUBERNETES_RESOLVER_SYSTEM_PROPERTY = "disable.kubernetes.host.resolver";

}

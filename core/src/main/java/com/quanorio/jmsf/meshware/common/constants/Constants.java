package com.quanorio.jmsf.meshware.common.constants;

/**
 * Identity values taken from the environment.
 */
public enum Constants {

    META_CLUSTER("JMESH_CLUSTER"),
    META_NAMESPACE("JMESH_NAMESPACE"),
    META_APP("JMESH_APP"),
    META_SERVICE_GROUP("JMESH_SERVICE_GROUP"),
    META_MESH_GROUP("JMESH_MESH_GROUP");

    private final String env;

    Constants(String env) {
        this.env = env;
    }

    /**
     * @return name of the environment variable
     */
    public String getEnv() {
        return env;
    }
}

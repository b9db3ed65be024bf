/*
 * Stand-in for the IMS connector's IMSInteractionSpec, which no registry serves. Written from its
 * callers in imsico: the execution timeout of one interaction.
 */
package com.ibm.connector2.ims.ico;

import javax.resource.cci.InteractionSpec;

public class IMSInteractionSpec implements InteractionSpec {
    /** in milliseconds; 0 waits for the reply without limit */
    private int executionTimeout;

    public int getExecutionTimeout() {
        return executionTimeout;
    }

    public void setExecutionTimeout(int executionTimeout) {
        this.executionTimeout = executionTimeout;
    }
}

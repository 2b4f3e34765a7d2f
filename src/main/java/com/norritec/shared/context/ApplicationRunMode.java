package com.norritec.shared.context;

/**
 * The ways the application runs: in a web application, in an EJB container, in a WebLogic
 * thread pool worker, or in a plain JVM.
 */
public enum ApplicationRunMode {
    /**
     * STANDALONE is the default held by ApplicationMode until setRunMode is called.
     */
    WEB_APP, EJB, WL_TPW, STANDALONE
}

package com.norritec.shared.common.cache;

/**
 * A flush message. Its text is the type name, followed for a response by the ip, JVM name, class
 * loader id and executor class of the JVM that answered, separated by {@value #SEPARATOR}.
 */
public final class FlushMessage {

    private static final String SEPARATOR = "|";

    private final FlushMessageType type;
    private final String ip;
    private final String jvmName;
    private final String classLoaderId;
    private final String executorClassName;

    public FlushMessage(FlushMessageType type, String ip, String jvmName, String classLoaderId, Class executorClass) {
        this.type = type;
        this.ip = ip;
        this.jvmName = jvmName;
        this.classLoaderId = classLoaderId;
        // executorClass must not be null. Only its name is kept, and that is what a response
        // carries.
        this.executorClassName = executorClass.getName();
    }

    /**
     * Reads the text that {@link #format()} writes, or a bare type name.
     *
     * @throws IllegalArgumentException if the text does not start with a type name
     */
    public FlushMessage(String text) {
        // The separator is a regex metacharacter, hence the escape. Limit -1 keeps empty and
        // trailing fields, so "T|a||c|" yields five parts.
        String[] parts = text.split("\\" + SEPARATOR, -1);
        // valueOf is case-sensitive after trim. An unknown name throws IllegalArgumentException.
        this.type = FlushMessageType.valueOf(parts[0].trim());
        this.ip = part(parts, 1);
        this.jvmName = part(parts, 2);
        this.classLoaderId = part(parts, 3);
        this.executorClassName = part(parts, 4);
    }

    private static String part(String[] parts, int index) {
        // Fields absent from the text, as in a bare type name, become null.
        return index < parts.length ? parts[index] : null;
    }

    public FlushMessageType getType() {
        return type;
    }

    public String format() {
        // String.join writes null fields as "null", so a request formats as
        // "FLUSH_CACHES|null|null|null|null" and reads back with "null" strings. No field may
        // contain "|".
        return String.join(SEPARATOR, type.name(), ip, jvmName, classLoaderId, executorClassName);
    }
}

/*
 * Holds two nullable Integer settings with bean-style accessors and value-based equals, hashCode
 * and toString, so instances with the same field values compare equal, hash alike and print alike.
 */
package com.quanorio.jmsf.route.entity;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Namespace-level affinity and fault-tolerant protection settings.
 */
public class NamespaceConfig implements Serializable {


    private static final Logger log = LoggerFactory.getLogger(NamespaceConfig.class);

    /**
     * Kept as Integer rather than int, so it may be null, which equals treats as different from
     * any number, 0 included.
     */
    private Integer affinity;

    /**
     * Nullable like affinity; the setter stores any value without a range check.
     */
    private Integer faultTolerantProtect;

    public Integer getAffinity() {
        return affinity;
    }

    public Integer getFaultTolerantProtect() {
        return faultTolerantProtect;
    }

    public void setAffinity(final Integer affinity) {
        this.affinity = affinity;
    }

    public void setFaultTolerantProtect(final Integer faultTolerantProtect) {
        this.faultTolerantProtect = faultTolerantProtect;
    }

    /**
     * Both fields are compared, and two nulls count as equal. canEqual keeps equality symmetric
     * when a subclass overrides it to reject plain NamespaceConfig instances.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof NamespaceConfig)) {
            return false;
        }
        final NamespaceConfig other = (NamespaceConfig)o;
        if (!other.canEqual(this)) return false;
        final Object thisAffinity = this.getAffinity();
        final Object otherAffinity = other.getAffinity();
        if (thisAffinity == null ? otherAffinity != null : !thisAffinity.equals(otherAffinity)) {
            return false;
        }
        final Object thisFaultTolerantProtect = this.getFaultTolerantProtect();
        final Object otherFaultTolerantProtect = other.getFaultTolerantProtect();
        if (thisFaultTolerantProtect == null ? otherFaultTolerantProtect != null : !thisFaultTolerantProtect.equals(otherFaultTolerantProtect)) {
            return false;
        }
        return true;
    }

    /**
     * Accepts any NamespaceConfig, subclasses included, so unless a subclass overrides it, a
     * subclass instance with equal fields equals a base instance.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof NamespaceConfig;
    }

    /**
     * Consistent with equals: a null field contributes 43. Example: both null gives
     * (1*59+43)*59+43 = 6061; affinity=1, faultTolerantProtect=0 gives (59+1)*59+0 = 3540.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object affinity = this.getAffinity();
        // Integer.hashCode is the value itself, so affinity=5 adds exactly 5 after the multiply.
        result = result * PRIME + (affinity == null ? 43 : affinity.hashCode());
        final Object faultTolerantProtect = this.getFaultTolerantProtect();
        result = result * PRIME + (faultTolerantProtect == null ? 43 : faultTolerantProtect.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Null fields print as the text null, e.g. NamespaceConfig(affinity=1,
        // faultTolerantProtect=null).
        return "NamespaceConfig(affinity=" + this.getAffinity() + ", faultTolerantProtect=" + this.getFaultTolerantProtect() + ")";
    }
}

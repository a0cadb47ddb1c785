/*
 * Exposes the C2D_MESSAGE permission name as a string constant that code can reference.
 */
package no.melnebex.hseq.fairwind;

public final class Manifest { 
    public static final class permission { 
        public static final String C2D_MESSAGE = "no.melnebex.hseq.fairwind.permission.C2D_MESSAGE"; 
    } 
}

/*
 * Collects the contract types declared on a class and on what a ClassVisitor built with interfaces
 * enabled reaches from it. Each visited type annotated with @Contract counts itself, and each
 * visited type carrying @ExternalContracts adds every class listed in that annotation. Both entry
 * points run the same walk: one returns class names and the other returns the Class objects. Each
 * call builds its own visitor and result set, so calls share no state.
 */
package com.priraro.config.common;

import com.priraro.inject.Contract;
import com.priraro.inject.ExternalContracts;
import com.priraro.reflection.visitor.ClassVisitor;
import com.priraro.reflection.visitor.ClassVisitorBuilder;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Utility class to determine the set of Contracts associated with a class. The criteria for a contract is as follows -
 * 1. Contract annotation
 * 2. ExternalContracts annotation
 *
 */
public class ContractsHandler {
    /**
     * Returns a set of Contract names associated with the subject.
     */
    public static Set<String> contractsOf(Object o) {
        // A Class argument is used as is, and any other object is replaced by its runtime class,
        // so a null subject throws NullPointerException here.
        o = (Class.class.isInstance(o)) ? Class.class.cast(o) : o.getClass();
        // Insertion order keeps contracts in the order the visitor reaches them and drops repeats,
        // such as a type named both by @Contract and in an @ExternalContracts list.
        final Set<String> contracts = new LinkedHashSet<String>();
        ClassVisitor<?> visitor = new ClassVisitorBuilder().visitor(new ClassVisitor() {
            public boolean visit(Object c, Class cl) {
                Contract contract = (Contract) cl.getAnnotation(Contract.class);
                if (null != contract) {
                    contracts.add(cl.getName());
                }
                com.priraro.inject.ExternalContracts econtracts = (com.priraro.inject.ExternalContracts) cl.getAnnotation(com.priraro.inject.ExternalContracts.class);
                if (null != econtracts) {
                    // Each listed class counts as a contract whether or not it carries @Contract
                    // itself.
                    for (Class<?> cc : econtracts.value()) {
                        contracts.add(cc.getName());
                    }
                }
                return true;
            }
        }).interfaces(true).build();
        visitor.visit(null, (Class)Class.class.cast(o));
        return contracts;
    }
    /**
     * Returns a set of Contract classes associated with the subject.
     */
    public static Set<Class<?>> contractClassesOf(Object o) {
        o = (Class.class.isInstance(o)) ? Class.class.cast(o) : o.getClass();
        final Set<Class<?>> contracts = new LinkedHashSet<Class<?>>();
        ClassVisitor<?> visitor = new ClassVisitorBuilder().visitor(new ClassVisitor() {
            public boolean visit(Object c, Class cl) {
                Contract contract = (Contract) cl.getAnnotation(Contract.class);
                if (null != contract) {
                    contracts.add(cl);
                }
                ExternalContracts econtracts = (ExternalContracts) cl.getAnnotation(ExternalContracts.class);
                if (null != econtracts) {
                    for (Class<?> cc : econtracts.value()) {
                        contracts.add(cc);
                    }
                }
                return true;
            }
        }).interfaces(true).build();
        visitor.visit(null, (Class)Class.class.cast(o));
        return contracts;
    }
}

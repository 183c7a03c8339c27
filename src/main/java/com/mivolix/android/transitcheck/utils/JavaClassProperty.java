/*
 * Kotlin property reference bound to a KClass, named "java", whose get() returns that class's Java
 * Class through JvmClassMappingKt.getJavaClass.
 */
package com.mivolix.android.transitcheck.utils;

import kotlin.jvm.JvmClassMappingKt;
import kotlin.jvm.internal.PropertyReference0Impl;
import kotlin.reflect.KClass;

// Bound property reference to KClass.java
final class JavaClassProperty extends PropertyReference0Impl {
    JavaClassProperty(KClass receiver) {
        super(receiver, JvmClassMappingKt.class, "java", "getJavaClass(Lkotlin/reflect/KClass;)Ljava/lang/Class;", 1);
    }

    @Override
    public Object get() {
        return JvmClassMappingKt.getJavaClass((KClass) receiver);
    }
}

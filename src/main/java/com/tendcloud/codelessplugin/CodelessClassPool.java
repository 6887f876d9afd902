package com.tendcloud.codelessplugin;

import javassist.ClassClassPath;
import javassist.ClassPool;

/**
 * The one javassist pool that the injector and every doter share: the doters compare CtClass
 * objects with ==, which holds only within one pool. Besides the system path it sees the classes
 * beside this one, com.tendcloud.dot among them, against which the inserted calls are compiled.
 * CodelessInjector adds the app's classes and class path.
 */
public class CodelessClassPool {
    private static final ClassPool pool = new ClassPool(true);

    static {
        pool.appendClassPath(new ClassClassPath(CodelessClassPool.class));
    }

    public static ClassPool getPool() {
        return pool;
    }
}

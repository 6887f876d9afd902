package com.tendcloud.codelessplugin;

import com.tendcloud.codelessplugin.doter.ActivityLifecycleDoter;
import com.tendcloud.codelessplugin.doter.ClickDoter;
import com.tendcloud.codelessplugin.doter.FragmentLifecycleDoter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.NotFoundException;

/**
 * Runs the doters over a folder of compiled app classes and writes the classes they changed back
 * in place. The Android build's class transform would call it; main does that part here.
 */
public class CodelessInjector {
    /**
     * Names of the classes that a doter marked as changed.
     */
    private static final Set<String> modified = new HashSet<>();

    public static boolean hasModify(CtClass cc) {
        return modified.contains(cc.getName());
    }

    public static void setModify(CtClass cc) {
        modified.add(cc.getName());
    }

    /**
     * Adds the folder and the app's class path (android.jar and the app's libraries; an entry may
     * hold several paths joined by the path separator) to the shared pool, then rewrites every
     * class of the folder that a doter marks.
     *
     * @return the names of the classes written back
     */
    public static List<String> inject(File classesDir, String... classPath) throws NotFoundException, CannotCompileException, IOException {
        ClassPool pool = CodelessClassPool.getPool();
        pool.insertClassPath(classesDir.getPath());
        for (String entry : classPath) {
            pool.appendPathList(entry);
        }
        Path root = classesDir.toPath();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(root)) {
            files = walk.filter(path -> path.toString().endsWith(".class")).collect(Collectors.toList());
        }
        List<String> rewritten = new ArrayList<>();
        for (Path file : files) {
            String path = root.relativize(file).toString();
            String name = path.substring(0, path.length() - ".class".length()).replace(File.separatorChar, '.');
            CtClass cc = pool.get(name);
            ActivityLifecycleDoter.getInstance().checkActivityAndInject(cc);
            FragmentLifecycleDoter.getInstance().checkFragmentAndInject(cc);
            for (CtMethod cm : cc.getDeclaredMethods()) {
                cm.instrument(new ClickDoter(cc, cm));
            }
            if (hasModify(cc)) {
                cc.writeFile(classesDir.getPath());
                rewritten.add(name);
            }
        }
        return rewritten;
    }

    /**
     * CodelessInjector &lt;classes folder&gt; &lt;class path entry&gt;...
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: CodelessInjector <classes folder> <class path entry>...");
            System.exit(2);
        }
        for (String name : inject(new File(args[0]), Arrays.copyOfRange(args, 1, args.length))) {
            System.out.println("rewrote " + name);
        }
    }
}

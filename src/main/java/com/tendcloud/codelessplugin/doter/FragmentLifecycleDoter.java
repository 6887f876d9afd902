/*
 * Rewrites Android fragment classes at build time with Javassist so that their lifecycle calls
 * report to com.tendcloud.dot.DotFragmentManager. checkFragmentAndInject first confirms that the
 * class is a subtype of a platform, support v4 or androidx Fragment. It then requires the class's
 * direct superclass to be one of the SDK fragment classes in BASEFRAGMENT. For such a class it
 * makes sure onResume, onPause, setUserVisibleHint and onViewCreated are declared, adding a body
 * that only calls super when one is missing, and rewrites each matching super call to run the
 * original call and then the callback. The resolved Fragment CtClass objects are cached in static
 * fields that every check shares.
 */
package com.tendcloud.codelessplugin.doter;

import com.tendcloud.codelessplugin.CodelessClassPool;
import com.tendcloud.codelessplugin.CodelessInjector;
import com.tendcloud.codelessplugin.test.LogUtils;

import javassist.CannotCompileException;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.CtNewMethod;
import javassist.NotFoundException;
import javassist.expr.ExprEditor;
import javassist.expr.MethodCall;

/**
 * com.tendcloud.codelessplugin.doter.FragmentLifecycleDoter
 * 处理直接继承自基类Fragment的类,在其生命周期方法中注入DotFragmentManager回调
 * 处理onResume,onPause,setUserVisibleHint,onViewCreated
 */

public class FragmentLifecycleDoter {
    private static FragmentLifecycleDoter fragmentLifecycleDoter = null;
    /**
     * Exact names the direct superclass must have for injection; a class that extends an app's own
     * fragment subclass doesn't match, so only the class directly above the SDK type gets the
     * hooks.
     */
    private static final String[] BASEFRAGMENT = new String[]{"android.app.Fragment",
            "android.support.v4.app.Fragment",
            "androidx.fragment.app.Fragment",
            "android.app.ListFragment",
            "android.app.DialogFragment",
            "android.support.v4.app.ListFragment",
            "androidx.fragment.app.ListFragment",
            "android.support.v4.app.DialogFragment",
            "androidx.fragment.app.DialogFragment"};

    /**
     * Cached on the first lookup and reused by every later check; while their library is absent
     * from the pool, the v4 and androidx fields stay null and are looked up again on each check.
     */
    private static CtClass ccFragment = null;
    private static CtClass ccV4Fragment = null;
    private static CtClass ccAndroidXFragment = null;

    /**
     * Creates the single shared instance lazily; synchronized so that concurrent callers can't
     * create two.
     */
    public static synchronized FragmentLifecycleDoter getInstance() {
        if (fragmentLifecycleDoter == null) {
            fragmentLifecycleDoter = new FragmentLifecycleDoter();
        }
        return fragmentLifecycleDoter;
    }

    private FragmentLifecycleDoter() {

    }

    /**
     * 检测要处理的Class,是否是直接继承自基类的Fragment.
     * 如果是,则在Fragment的setUserVisibleHint,onResume,onPause,onViewCreated方法中加入回调代码,并标记该类已修改.
     *
     * @param cc 待处理的CtClass
     */
    public void checkFragmentAndInject(CtClass cc) {
        if (isFragment(cc)) {
            // Example: class A extends androidx.fragment.app.Fragment is injected; class B extends
            // A is also a Fragment, but it is only logged, because its superclass A is not listed
            // in BASEFRAGMENT.
            if (isBaseFragment(cc)) {
                injectLifecycleCallback(cc);
                // Marks the class as changed for the injector; the check keeps the flag from being
                // set a second time.
                if (!CodelessInjector.hasModify(cc)) {
                    CodelessInjector.setModify(cc);
                }
            } else {
                LogUtils.getLogger().info(cc.getName() + " subclassof Fragment. isBaseFragment=false");
            }
        }
    }

    /**
     * 修改Fragment类生命周期中的结构
     */
    private void injectLifecycleCallback(CtClass cc) {
        // Each step catches and logs its own Javassist exceptions, so a failure in one method does
        // not stop the others.
        injectOnResume(cc);
        injectOnPause(cc);
        injectSetUserVisibleHint(cc);
        injectOnViewCreated(cc);
    }

    private void injectOnViewCreated(final CtClass cc) {
        CtMethod cm = null;
        try {
            // getDeclaredMethod finds only a method declared in cc itself; an inherited
            // onViewCreated throws NotFoundException, which leads to a new override below.
            CtClass ctView = CodelessClassPool.getPool().get("android.view.View");
            CtClass ctBundle = CodelessClassPool.getPool().get("android.os.Bundle");
            cm = cc.getDeclaredMethod("onViewCreated", new CtClass[]{ctView, ctBundle});
        } catch (NotFoundException e) {
            try {
                // The generated override only forwards to super, which gives the editor a super
                // call to rewrite.
                cm = CtNewMethod.make("public void onViewCreated(android.view.View view, android.os.Bundle savedInstanceState) {super.onViewCreated(view,savedInstanceState);}", cc);
                cc.addMethod(cm);
            } catch (CannotCompileException e1) {
                LogUtils.getLogger().error(LogUtils.getStackTrace(e1));
            }
        }
        LogUtils.getLogger().info("onViewCreated  founded===================");
        if (cm != null) {
            try {
                // instrument visits every method call in the body and replaces only the
                // super.onViewCreated(View, Bundle) call, so an existing override that never calls
                // super gets no callback.
                cm.instrument(new ExprEditor() {
                    @Override
                    public void edit(MethodCall m) throws CannotCompileException {
                        try {
                            // Parameter types are compared by identity, which relies on the pool
                            // returning one CtClass instance per class name.
                            if ("onViewCreated".equals(m.getMethodName())
                                    && m.isSuper() && m.getMethod().getParameterTypes().length == 2 && m.getMethod().getParameterTypes()[0] == CodelessClassPool.getPool().get("android.view.View")
                                    && m.getMethod().getParameterTypes()[1] == CodelessClassPool.getPool().get("android.os.Bundle")) {
                                // $proceed($$) performs the original super call with its own
                                // arguments; $$ then expands again, so the manager receives (this,
                                // view, savedInstanceState).
                                m.replace("$proceed($$); com.tendcloud.dot.DotFragmentManager.onViewCreated(this,$$);");
                                LogUtils.getLogger().info("onViewCreated  founded2===================");
                            }
                        } catch (NotFoundException e) {
                            LogUtils.getLogger().error(LogUtils.getStackTrace(e));
                        }
                    }
                });
            } catch (CannotCompileException e1) {
                LogUtils.getLogger().error(e1);
                LogUtils.getLogger().info("onViewCreated  founded3===================");
            }
        } else {
            LogUtils.getLogger().error("get or create method onViewCreated failed in class " + cc.getName());
        }
    }

    /**
     * 如果类中没有setUserVisibleHint方法，则增加一个只调用super的setUserVisibleHint方法
     * 然后，在super调用之后插入可见性变化的回调代码
     */
    private void injectSetUserVisibleHint(final CtClass cc) {
        CtMethod cm = null;
        try {
            // Only the primitive boolean signature is looked up; if cc doesn't declare it, a
            // forwarding override is generated.
            cm = cc.getDeclaredMethod("setUserVisibleHint", new CtClass[]{CtClass.booleanType});
        } catch (NotFoundException e) {
            try {
                cm = CtNewMethod.make("public void setUserVisibleHint(boolean isVisibleToUser) { super.setUserVisibleHint(isVisibleToUser); }", cc);
                cc.addMethod(cm);
            } catch (CannotCompileException e1) {
                LogUtils.getLogger().error(LogUtils.getStackTrace(e1));
            }
        }
        if (cm != null) {
            try {
                cm.instrument(new ExprEditor() {
                    @Override
                    public void edit(final MethodCall m) throws CannotCompileException {
                        try {
                            if ("setUserVisibleHint".equals(m.getMethodName())
                                    && m.isSuper() && m.getMethod().getParameterTypes().length == 1 && m.getMethod().getParameterTypes()[0] == CtClass.booleanType) {
                                // After the super call, the new visibility is reported only while
                                // the fragment is resumed, and the third argument true marks the
                                // change as coming from setUserVisibleHint. Example:
                                // setUserVisibleHint(false) on a resumed fragment calls
                                // onVisibilityChangedToUser(this, false, true).
                                m.replace("$proceed($$); if(isResumed()){ com.tendcloud.dot.DotFragmentManager.onVisibilityChangedToUser(this, $$, true); }");
                            }
                        } catch (NotFoundException e) {
                            LogUtils.getLogger().error(LogUtils.getStackTrace(e));
                        }
                    }
                });
            } catch (CannotCompileException e) {
                LogUtils.getLogger().error(LogUtils.getStackTrace(e));
            }
        } else {
            LogUtils.getLogger().error("get or create method setUserVisibleHint failed in class " + cc.getName());
        }
    }

    /**
     * 如果类中没有onPause方法，则增加一个只调用super的onPause方法
     * 然后，在super调用之后插入可见性变化的回调代码
     */
    private void injectOnPause(final CtClass cc) {
        CtMethod cm = null;
        try {
            // The empty CtClass array selects the no-argument onPause that cc itself declares.
            cm = cc.getDeclaredMethod("onPause", new CtClass[]{});
        } catch (NotFoundException e) {
            try {
                cm = CtNewMethod.make("public void onPause() { super.onPause(); }", cc);
                cc.addMethod(cm);
            } catch (CannotCompileException e1) {
                LogUtils.getLogger().error(LogUtils.getStackTrace(e1));
            }
        }
        if (cm != null) {
            try {
                cm.instrument(new ExprEditor() {
                    @Override
                    public void edit(final MethodCall m) throws CannotCompileException {
                        try {
                            if ("onPause".equals(m.getMethodName())
                                    && m.isSuper() && m.getMethod().getParameterTypes().length == 0) {
                                // Pausing reports the fragment as hidden only when its
                                // user-visible hint is true, so a fragment whose hint is false
                                // sends nothing here.
                                m.replace("$proceed($$); if(getUserVisibleHint()){ com.tendcloud.dot.DotFragmentManager.onVisibilityChangedToUser(this, false, false); }");
                            }
                        } catch (NotFoundException e) {
                            LogUtils.getLogger().error(LogUtils.getStackTrace(e));
                        }
                    }
                });
            } catch (CannotCompileException e) {
                LogUtils.getLogger().error(LogUtils.getStackTrace(e));
            }
        } else {
            LogUtils.getLogger().error("get or create method onPause failed in class " + cc.getName());
        }
    }

    /**
     * 如果类中没有onResume方法，则增加一个只调用super的onResume方法
     * 然后，在super调用之后插入可见性变化的回调代码
     */
    private void injectOnResume(final CtClass cc) {
        CtMethod cm = null;
        try {
            cm = cc.getDeclaredMethod("onResume", new CtClass[]{});
        } catch (NotFoundException e) {
            try {
                cm = CtNewMethod.make("public void onResume() { super.onResume(); }", cc);
                cc.addMethod(cm);
            } catch (CannotCompileException e1) {
                LogUtils.getLogger().error(LogUtils.getStackTrace(e1));
            }
        }
        if (cm != null) {
            try {
                cm.instrument(new ExprEditor() {
                    @Override
                    public void edit(final MethodCall m) throws CannotCompileException {
                        try {
                            if ("onResume".equals(m.getMethodName())
                                    && m.isSuper() && m.getMethod().getParameterTypes().length == 0) {
                                // Resuming reports the fragment as visible with (true, false) only
                                // when the hint is true; together with the onPause and
                                // setUserVisibleHint hooks, a page counts as shown only when it is
                                // both resumed and hinted visible.
                                m.replace("$proceed($$); if(getUserVisibleHint()){ com.tendcloud.dot.DotFragmentManager.onVisibilityChangedToUser(this, true, false); }");
                            }
                        } catch (NotFoundException e) {
                            LogUtils.getLogger().error(LogUtils.getStackTrace(e));
                        }
                    }
                });
            } catch (CannotCompileException e) {
                LogUtils.getLogger().error(LogUtils.getStackTrace(e));
            }
        } else {
            LogUtils.getLogger().error("get or create method onResume failed in class " + cc.getName());
        }
    }

    /**
     * 判断一个类是否是直接继承自 Fragment
     */
    private boolean isBaseFragment(final CtClass cc) {
        try {
            // Only the immediate superclass is checked; if it can't be resolved in the pool, the
            // NotFoundException is logged and the class is treated as not a base fragment.
            final CtClass scc = cc.getSuperclass();
            if (scc != null) {
                for (String sdkFragment : BASEFRAGMENT) {
                    if (sdkFragment.equals(scc.getName())) {
                        return true;
                    }
                }
                return false;
            }
            return false;
        } catch (NotFoundException e) {
            LogUtils.getLogger().error("NotFoundException when check isBaseFragment==>" + cc.getName());
            return false;
        }
    }

    /**
     * 判断一个类是否是 Fragment、support v4 的 Fragment 或者 androidx 的 Fragment.
     *
     * @param cc 待检测的CtClass。
     * @return 类型判断结果。
     */
    private boolean isFragment(final CtClass cc) {
        return isAssignableFragment(cc);
    }

    /**
     * 判断一个类是否继承了 Fragment
     *
     * @param clazz Class
     * @return true or false
     */
    private boolean isAssignableFragment(final CtClass clazz) {
        try {
            //提前声明变量
            boolean isAssignableFragment = false;
            boolean isAssignableV4Fragment = false;
            boolean isAssignableAndroidXFragment = false;
            //初始化Fragment
            if (ccFragment == null) {
                // android.app.Fragment has no catch of its own; if the pool lacks it, the
                // NotFoundException goes to the outer catch and the whole check returns false,
                // even for v4 or androidx subclasses.
                ccFragment = CodelessClassPool.getPool().get("android.app.Fragment");
            }
            //初始化support v4 Fragment
            if (ccV4Fragment == null) {
                try {
                    // Any exception here leaves the field null, and the v4 subtype test below is
                    // then skipped.
                    ccV4Fragment = CodelessClassPool.getPool().get("android.support.v4.app.Fragment");
                } catch (final Exception e) {
                    //如果没添加v4包,则不启用此逻辑。
                }

            }
            //初始化androidx的Fragment
            if (ccAndroidXFragment == null) {
                try {
                    ccAndroidXFragment = CodelessClassPool.getPool().get("androidx.fragment.app.Fragment");
                } catch (Exception e) {
                    //如果没添加androidx包,则不启用此逻辑。
                }
            }
            // The three subtype tests short-circuit: each later test runs only when every earlier
            // one was false and its own type was found.
            if (ccFragment != null && clazz != null) {
                isAssignableFragment = clazz.subtypeOf(ccFragment);
            }

            if (!isAssignableFragment && ccV4Fragment != null && clazz != null) {
                isAssignableV4Fragment = clazz.subtypeOf(ccV4Fragment);
            }

            if (!isAssignableFragment && !isAssignableV4Fragment && ccAndroidXFragment != null && clazz != null) {
                isAssignableAndroidXFragment = clazz.subtypeOf(ccAndroidXFragment);
            }

            return isAssignableFragment || isAssignableV4Fragment ||isAssignableAndroidXFragment;
        } catch (final NotFoundException e) {
            LogUtils.getLogger().error("NotFoundException when check isAssignableFragment==>" + clazz.getName());
            return false;
        }
    }
}

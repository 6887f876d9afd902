/*
 * Rewrites the bytecode of Android activity classes so that each lifecycle callback reports to a
 * runtime lifecycle manager after its super call. checkActivityAndInject is the entry point. It
 * accepts a class only when the class is a subtype of android.app.Activity and its direct
 * superclass is one of the listed framework activity types. It then runs injectLifeCycleCallback
 * and marks the class modified through CodelessInjector. For each lifecycle method the class
 * lacks, a method that only calls super is added first, so every accepted class gets all six
 * hooks; one shared instance comes from getInstance.
 */
package com.tendcloud.codelessplugin.doter;

import com.tendcloud.codelessplugin.CodelessClassPool;
import com.tendcloud.codelessplugin.CodelessInjector;
import com.tendcloud.codelessplugin.test.LogUtils;

import java.lang.reflect.Modifier;

import javassist.CannotCompileException;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.CtNewMethod;
import javassist.NotFoundException;
import javassist.bytecode.CodeAttribute;
import javassist.bytecode.LocalVariableAttribute;
import javassist.bytecode.MethodInfo;
import javassist.expr.ExprEditor;
import javassist.expr.MethodCall;

/**
 * 生命周期hook方法插装
 */
public class ActivityLifecycleDoter{

    /**
     * Resolved from the class pool on first use and reused by later subtype checks.
     */
    private CtClass ccActivity;
    /**
     * Only the direct superclass name is compared with these, so a class that extends another app
     * activity instead of one of them is not instrumented.
     */
    private static final String[] BASESDKACTIVITY = new String[]{
            "android.app.Activity",
            "android.app.NativeActivity",
            "android.app.ListActivity",
            "android.support.v4.app.FragmentActivity",
            "androidx.fragment.app.FragmentActivity",
            "android.app.ExpandableListActivity",
            "android.app.AliasActivity",
            "android.app.ActivityGroup",
            "android.support.v7.app.AppCompatActivity",
            "androidx.appcompat.app.AppCompatActivity"};
    /**
     * Entry i here pairs with entry i of the dispatch array, so both arrays must keep the same
     * order and length.
     */
    private static final String[] LIFECYCLE_METHODNAME = new String[]{
            "onCreate",
            "onStart",
            "onResume",
            "onPause",
            "onStop",
            "onDestroy"
    };
    private static final String[] LIFECYCLE_DISPATCHMETHODNAME = new String[]{
            "dispatchActivityCreated",
            "dispatchActivityStarted",
            "dispatchActivityResumed",
            "dispatchActivityPaused",
            "dispatchActivityStopped",
            "dispatchActivityDestroyed"
    };
    /**
     * Source used when a class has no onCreate(Bundle) of its own; the added method only forwards
     * to super, so its super call can then be instrumented like a declared one.
     */
    private static final String METHOD_ONCREATE = "protected void onCreate(android.os.Bundle savedInstanceState) { super.onCreate(savedInstanceState); }";
    /**
     * $METHOD_NAME is replaced textually, so for onStop the result is protected void onStop() {
     * super.onStop(); }.
     */
    private static final String METHOD_OTHERS = "protected void $METHOD_NAME() { super.$METHOD_NAME(); }";
    private static ActivityLifecycleDoter doter;


    /**
     * Lazily creates the single instance; synchronized so that concurrent callers cannot build
     * two.
     */
    public static synchronized ActivityLifecycleDoter getInstance(){
        if(doter==null){
            doter = new ActivityLifecycleDoter();
        }
        return doter;
    }

    /**
     * Returns the same class after instrumenting it, or null when it is not an activity with a
     * listed direct superclass, which lets the caller tell the two cases apart.
     */
    public CtClass checkActivityAndInject(CtClass cc){
        if(isActivity(cc) && isBaseActivity(cc)){
            //hook回调
            injectLifeCycleCallback(cc);
            if(!CodelessInjector.hasModify(cc)){
                CodelessInjector.setModify(cc);
            }
        }else{
            return null;
        }
        return cc;
    }

    /**
     * Makes sure attachBaseContext exists, adding one that only calls super when needed. It then
     * rewrites the super.attachBaseContext(Context) call to run the original call first and
     * afterwards pass the same arguments to LayoutInflaterHooker.hookLayoutInflater.
     */
    private void injectLayoutInflaterHooker(CtClass cc) {
        CtMethod cm = null;
        try {
            // Looks up by name alone, so the first declared method called attachBaseContext is
            // taken whatever its parameters.
            cm = cc.getDeclaredMethod("attachBaseContext");
        } catch (NotFoundException e) {
            try {
                cm = CtNewMethod.make("protected void attachBaseContext(android.content.Context newBase) { super.attachBaseContext(newBase); }", cc);
                cc.addMethod(cm);
            } catch (CannotCompileException e1) {
                LogUtils.getLogger().error(LogUtils.getStackTrace(e1));
            }
        }
        if(cm!=null){
            try {
                cm.instrument(new ExprEditor() {
                    @Override
                    public void edit(MethodCall m) throws CannotCompileException {
                        try {
                            if("attachBaseContext".equals(m.getMethodName())
                                    && m.isSuper()
                                    && m.getMethod().getParameterTypes().length==1
                                    && m.getMethod().getParameterTypes()[0] == CodelessClassPool.getPool().get("android.content.Context")){
                                m.replace("$proceed($$);"+"com.tendcloud.dot.LayoutInflaterHooker.hookLayoutInflater($$);");
                            }
                        } catch (NotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (CannotCompileException e) {
                e.printStackTrace();
            }
        }

    }

    private void injectLifeCycleCallback(CtClass cc){
        // Walks all six lifecycle names; a failure for one method is logged or printed and the
        // loop goes on with the next.
        for(int i=0;i< LIFECYCLE_METHODNAME.length;++i){
            final String mName = LIFECYCLE_METHODNAME[i];
            final boolean isOncreate = LIFECYCLE_METHODNAME[i].equals("onCreate");
            CtMethod cm = null;
            try {
                // onCreate is looked up with a single Bundle parameter and the others with none,
                // so an overload such as a two-parameter onCreate is not the one instrumented.
                CtClass[] params = isOncreate?new CtClass[]{CodelessClassPool.getPool().get("android.os.Bundle")}:new CtClass[]{};
                cm = cc.getDeclaredMethod(mName,params);
            } catch (NotFoundException e) {
                String methodSrc = isOncreate ? METHOD_ONCREATE : METHOD_OTHERS.replace("$METHOD_NAME",mName);
                try {
                    cm = CtNewMethod.make(methodSrc, cc);
                    cc.addMethod(cm);
                } catch (CannotCompileException e1) {
                    e1.printStackTrace();
                }
            }
            final String lifecycleDispatchName = LIFECYCLE_DISPATCHMETHODNAME[i];
            if(cm!=null){
                try {
                    cm.instrument(new ExprEditor() {

                        @Override
                        public void edit(MethodCall m) throws CannotCompileException {
                            try {
                                // Only super calls with the same name and parameter count are
                                // rewritten, and for onCreate the single parameter must also be
                                // Bundle; calls on other objects are left alone.
                                if(mName.equals(m.getMethodName())
                                        && m.isSuper()
                                        && m.getMethod().getParameterTypes().length==(isOncreate?1:0)
                                        && (!isOncreate || m.getMethod().getParameterTypes()[0] == CodelessClassPool.getPool().get("android.os.Bundle"))) {
                                    String paramString = isOncreate?"this, $$":"this";
                                    // The original super call runs first and the manager is told
                                    // afterwards. For onResume this yields $proceed($$);
                                    // ...getInstance().dispatchActivityResumed(this);, while
                                    // onCreate also passes the Bundle argument after this.
                                    m.replace("$proceed($$); com.tendcloud.dot.DotActivityLifeCycleManager.getInstance()."+lifecycleDispatchName+"("+paramString+");");
                                }
                            } catch (NotFoundException e) {
                                LogUtils.getLogger().error(LogUtils.getStackTrace(e));
                            }
                        }
                    });
                } catch (CannotCompileException e) {
                    e.printStackTrace();
                }
            }else{
                // Reached when the method was neither found nor could be compiled and added.
                LogUtils.getLogger().info("没找到方法");
            }
        }
    }

    /**
     * Reads a parameter name from the method's local variable table. For non-static methods the
     * index is shifted by one to skip the entry taken to be this, so index 0 reads entry 1. Any
     * failure, including a method without that table, yields the string "null".
     */
    public static String getParamsName(CtMethod cm, int index) {
        try {
            MethodInfo methodInfo = cm.getMethodInfo();
            CodeAttribute codeAttribute = methodInfo.getCodeAttribute();
            LocalVariableAttribute attr = (LocalVariableAttribute) codeAttribute.getAttribute(LocalVariableAttribute.tag);
            int pos = Modifier.isStatic(cm.getModifiers()) ? 0 : 1;
            return attr.variableName(index + pos);
        } catch (Exception e) {
            e.printStackTrace();
            return "null";
        }
    }

    private boolean isActivity(CtClass cc){
        return isAssignableActivity(cc);
    }

    private boolean isBaseActivity(CtClass cc){
        try {
            // Only the immediate superclass is checked, and a class without a superclass is
            // rejected.
            CtClass scc = cc.getSuperclass();
            if(scc!=null){
                for(String sdkActivity:BASESDKACTIVITY){
                    if(sdkActivity.equals(scc.getName())){
                        return true;
                    }
                }
                return false;
            }else{
                return false;
            }
        } catch (NotFoundException e) {
            LogUtils.getLogger().error("NotFoundException when check isBaseActivity==>"+cc.getName());
            return false;
        }
    }

    private boolean isAssignableActivity(CtClass clazz) {
        try {
            if(ccActivity==null){
                ccActivity= CodelessClassPool.getPool().get("android.app.Activity");
            }
            // A null class or an unresolved Activity type gives false instead of an exception.
            return ccActivity!=null && clazz!=null?clazz.subtypeOf(ccActivity):false;
        } catch (NotFoundException e) {
            LogUtils.getLogger().error("NotFoundException when check isAssignableActivity==>"+clazz.getName());
            return false;
        }
    }
}

/*
 * Javassist expression editor that rewrites calls registering UI listeners so that the listener
 * passed in is first wrapped by a helper from com.tendcloud.dot. Each instance is built for one
 * class and method being scanned, and edit runs for each method call found there. edit picks a
 * branch by the called method's name. It then checks that the declaring class is a subtype of the
 * matching widget and that the single parameter has the expected listener type before replacing
 * the call. Framework types are resolved through CodelessClassPool into static fields shared by
 * all instances, and after any call with a matching name the owning class is marked modified
 * through CodelessInjector.
 */
package com.tendcloud.codelessplugin.doter;

import com.tendcloud.codelessplugin.CodelessClassPool;
import com.tendcloud.codelessplugin.CodelessInjector;
import com.tendcloud.codelessplugin.test.LogUtils;

import javassist.CannotCompileException;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.NotFoundException;
import javassist.expr.ExprEditor;
import javassist.expr.MethodCall;

/**
 * Hook 点击事件的处理类
 */
public class ClickDoter extends ExprEditor {

    /**
     * 当前类的CtClass
     */
    private CtClass cc;
    /**
     * 当前类中的方法
     */
    private CtMethod cm;
    /**
     * View的CtClass
     */
    private static CtClass ccView;
    /**
     * Static fields shared by every ClickDoter, set by the isAssignable checks below.
     */
    private static CtClass ccAdapterView;
    private static CtClass ccCompoundButton;
    private static CtClass ccRadioGroup;
    private static CtClass ccViewPager;

    /**
     * 系统提供的监听器
     */
    private static CtClass ccOnClickListener;
    private static CtClass ccOnItemClickListener;
    private static CtClass ccOnCheckChangeListener;
    private static CtClass ccRadioGroupOnCheckChangeListener;
    /**
     * The support-library and AndroidX ViewPager listeners are separate types, so each ViewPager
     * branch of edit checks against its own field.
     */
    private static CtClass ccOnPageChangeListener;
    private static CtClass ccXOnPageChangeListener;

    /**
     * The listener types are loaded on the first construction only. Because the guard tests
     * ccOnClickListener, a failed lookup of that one type leaves it null, and the next
     * construction then tries all lookups again.
     */
    public ClickDoter(final CtClass cc, final CtMethod cm) {
        this.cc = cc;
        this.cm = cm;
        if(ccOnClickListener==null){
            ccOnClickListener = getCtClassFromPool("android.view.View$OnClickListener");
            ccOnItemClickListener = getCtClassFromPool("android.widget.AdapterView$OnItemClickListener");
            ccOnCheckChangeListener = getCtClassFromPool("android.widget.CompoundButton$OnCheckedChangeListener");
            ccRadioGroupOnCheckChangeListener = getCtClassFromPool("android.widget.RadioGroup$OnCheckedChangeListener");
            // Each ViewPager library present gets its own listener type; a missing one stays null.
            if (isSupportViewPager()) {
                ccOnPageChangeListener = getCtClassFromPool("android.support.v4.view.ViewPager$OnPageChangeListener");
            }
            if(isSupportAndroidXViewPager()){
                //androidX.ViewPager
                ccXOnPageChangeListener = getCtClassFromPool("androidx.viewpager.widget.ViewPager$OnPageChangeListener");
            }
        }
    }

    /**
     * Returns null instead of throwing when the name cannot be resolved, so an absent optional
     * class leaves its field null.
     */
    private CtClass getCtClassFromPool(String name){
        try {
            return CodelessClassPool.getPool().get(name);
        } catch (Exception e) {
            LogUtils.getLogger().error("class not found:"+name);
            return null;
        }
    }

    @Override
    public void edit(MethodCall m) throws CannotCompileException {
        /**
         * setOnClickListener方法处理  替换View的setOnclickListener方法
         *  $proceed()代表原来方法体
         */
        if (m.getMethodName().equals("setOnClickListener")) {
            try {
                LogUtils.getLogger().info(cc.getName()+"===>"+m.getClassName()+"."+m.getMethodName());
                // The call is rewritten only when its declaring class is a View subtype and it
                // takes exactly one View.OnClickListener; otherwise it is left as it is and only
                // logged.
                if(!isAssignableView(m)
                        || !checkParamsCountAndType(m,ccOnClickListener)) {
                    LogUtils.getLogger().info(cc.getName()+"===>"+m.getClassName()+"."+m.getMethodName()+"===> not subclass of android.view.View");
                }else{
                    LogUtils.getLogger().info(cc.getName()+"===>"+m.getClassName()+"."+m.getMethodName()+"===>replcae ok");
                    // $$ is the original argument list, so button.setOnClickListener(l) becomes
                    // button.setOnClickListener(DotOnclickListener.getDotOnclickListener(l)).
                    m.replace("$proceed(com.tendcloud.dot.DotOnclickListener.getDotOnclickListener($$));");
                }
                // Runs whether or not the call was replaced, so any class containing a call with
                // this name is marked modified.
                if(!CodelessInjector.hasModify(cc)){
                    CodelessInjector.setModify(cc);
                }
            } catch (Exception e) {
                // Any failure is logged and edit returns normally, so the scan goes on with the
                // next call.
                LogUtils.getLogger().error("check setOnClickListener error\n"+ LogUtils.getStackTrace(e));
            }
        /**
         * setOnItemClickListener方法处理  替换分AdapterView的setOnItemClickListener方法
         */
        }else if(m.getMethodName().equals("setOnItemClickListener")){
            try {
                LogUtils.getLogger().info(cc.getName()+"===>"+m.getClassName()+"."+m.getMethodName());
                // Same rule as the click branch, with AdapterView and its OnItemClickListener.
                if(!isAssignableAdapterView(m)
                        || !checkParamsCountAndType(m,ccOnItemClickListener)) {
                    LogUtils.getLogger().info(cc.getName()+"===>"+m.getClassName()+"."+m.getMethodName()+"===> not subclass of android.widget.AdapterView");
                }else{
                    LogUtils.getLogger().info(cc.getName()+"===>"+m.getClassName()+"."+m.getMethodName()+"===>replcae ok");
                    m.replace("$proceed(com.tendcloud.dot.DotOnItemClickListener.getDotOnItemClickListener($$));");
                }
                if(!CodelessInjector.hasModify(cc)){
                    CodelessInjector.setModify(cc);
                }
            } catch (Exception e) {
                LogUtils.getLogger().error("check setOnItemClickListener error\n"+ LogUtils.getStackTrace(e));
            }
        /**
         * setOnCheckedChangeListener方法替换
         * setOnCheckedChangeListener不仅仅是CompoundButton存在，RadioGroup也存在这个方法，但是它们的监听器是不一样的，所以参数也不同
         * 所以此处还要检查setOnCheckedChangeListener方法参数
         */
        }else if (m.getMethodName().equals("setOnCheckedChangeListener")) {
            try {
                LogUtils.getLogger().info(cc.getName()+"===>"+m.getClassName()+"."+m.getMethodName());
                // CompoundButton is tried before RadioGroup, and each needs both its widget
                // supertype and its own listener type. A method with this name on any other class
                // falls through to the log branch.
                if(isAssignableCompoundButton(m) && checkParamsCountAndType(m,ccOnCheckChangeListener)) {
                    LogUtils.getLogger().info(cc.getName()+"===>"+m.getClassName()+"."+m.getMethodName()+"===>replcae ok");
                    m.replace("$proceed(com.tendcloud.dot.DotOnCheckedChangeListener.getOnCheckChangeListener($$));");
                } else if(isAssignableRadioGroup(m) && checkParamsCountAndType(m,ccRadioGroupOnCheckChangeListener)) {
                    LogUtils.getLogger().info(cc.getName()+"===>"+m.getClassName()+"."+m.getMethodName()+"===>replcae ok");
                    m.replace("$proceed(com.tendcloud.dot.DotGroupRadioOnCheckedChangeListener.getOnCheckChangeListener($$));");
                }else{
                    LogUtils.getLogger().info(cc.getName()+"===>"+m.getClassName()+"."+m.getMethodName()+"===> not subclass of android.widget.RadioGroup or android.widget.CompoundButton");
                }
                if(!CodelessInjector.hasModify(cc)){
                    CodelessInjector.setModify(cc);
                }
            } catch (Exception e) {
                LogUtils.getLogger().error("check setOnCheckedChangeListener error\n"+ LogUtils.getStackTrace(e));
            }
        }else if (m.getMethodName().equals("setOnPageChangeListener") || m.getMethodName().equals("addOnPageChangeListener")) {
            try {
                // Below, the subtype check comes before the parameter check. When a ViewPager
                // library is absent, its lookup throws, the check returns false, and the possibly
                // null listener type is never compared.
                LogUtils.getLogger().info(cc.getName()+"===>"+m.getClassName()+"."+m.getMethodName());
                //是否是v4的ViewPager
                if(isAssignableViewPager(m)
                        && checkParamsCountAndType(m,ccOnPageChangeListener)){
                    LogUtils.getLogger().info(cc.getName()+"===>"+m.getClassName()+"."+m.getMethodName()+"===>replcae ok");
                    // $0 is the target object of the call, so the wrapper receives the ViewPager
                    // itself along with the listener; this holds for both setOnPageChangeListener
                    // and addOnPageChangeListener.
                    m.replace("$proceed(com.tendcloud.dot.DotOnPageChangeListener.getDotOnPageChangeListener($0,$$));");
                }else if(isAssignableAndroidXViewPager(m)
                        && checkParamsCountAndType(m,ccXOnPageChangeListener)) {
                    //AndroidX ViewPager
                    LogUtils.getLogger().info(cc.getName()+"===>"+m.getClassName()+"."+m.getMethodName()+"===>replcae ok");
                    m.replace("$proceed(com.tendcloud.dot.DotXOnPageChangeListener.getDotOnPageChangeListener($0,$$));");
                }else{
                    LogUtils.getLogger().info(cc.getName()+"===>"+m.getClassName()+"."+m.getMethodName()+"===>" + " not subclass of ViewPager");
                }
                if(!CodelessInjector.hasModify(cc)){
                    CodelessInjector.setModify(cc);
                }
            } catch (Exception e) {
                LogUtils.getLogger().error("check setOnPageChangeListener error\n");
            }
        }
    }

    /**
     * 检查参数列表
     */
    private boolean checkParamsCountAndType(MethodCall m,CtClass... paramTypes){
        // Compares the called method's parameters with the expected types by fully qualified name,
        // position by position. A count mismatch fails at once, two empty lists match, and a
        // lookup failure counts as no match.
        try {
            CtClass[] methodParamTypes = m.getMethod().getParameterTypes();
            if(methodParamTypes.length!=paramTypes.length){
                return false;
            }else if(methodParamTypes.length==0){
                return true;
            }else{
                for(int i=0;i<methodParamTypes.length;i++){
                    // Names are compared rather than object identity, so two CtClass objects for
                    // the same type still match.
                    if(!methodParamTypes[i].getName().equals(paramTypes[i].getName())){
                        return false;
                    }
                }
                return true;
            }
        } catch (NotFoundException e) {
            LogUtils.getLogger().error("checkParamsCountAndType error\n");
            return false;
        }
    }

    // 是否是v4包下的ViewPager
    private boolean isAssignableViewPager(MethodCall m) {
        try {
            // Reassigns the shared ccViewPager on every call, and the AndroidX check reuses the
            // same field. Its value is whichever ViewPager type was resolved last, and each check
            // reads it only right after setting it.
            ccViewPager= CodelessClassPool.getPool().get("android.support.v4.view.ViewPager");
            // subtypeOf counts the type itself, so a call resolved to a method declared on
            // ViewPager also matches.
            CtClass clazz = m.getMethod().getDeclaringClass();
            return ccViewPager!=null && clazz!=null?clazz.subtypeOf(ccViewPager):false;
        } catch (NotFoundException e) {
            LogUtils.getLogger().error("v4.ViewPager is not found");
            return false;
        }
    }

    // 是否是androidX包下的ViewPager
    private boolean isAssignableAndroidXViewPager(MethodCall m) {
        try {
            ccViewPager= CodelessClassPool.getPool().get("androidx.viewpager.widget.ViewPager");
            CtClass clazz = m.getMethod().getDeclaringClass();
            return ccViewPager!=null && clazz!=null?clazz.subtypeOf(ccViewPager):false;
        } catch (NotFoundException e) {
            LogUtils.getLogger().error("androidX.ViewPager is not found");
            return false;
        }
    }

    private boolean isAssignableRadioGroup(MethodCall m) {
        try {
            // Resolved afresh on each call, unlike ccView, which is kept after its first lookup.
            ccRadioGroup= CodelessClassPool.getPool().get("android.widget.RadioGroup");
            CtClass clazz = m.getMethod().getDeclaringClass();
            return ccRadioGroup!=null && clazz!=null?clazz.subtypeOf(ccRadioGroup):false;
        } catch (NotFoundException e) {
            LogUtils.getLogger().error(LogUtils.getStackTrace(e));
            return false;
        }
    }

    private boolean isAssignableCompoundButton(MethodCall m) {
        try {
            ccCompoundButton= CodelessClassPool.getPool().get("android.widget.CompoundButton");
            CtClass clazz = m.getMethod().getDeclaringClass();
            return ccCompoundButton!=null && clazz!=null?clazz.subtypeOf(ccCompoundButton):false;
        } catch (NotFoundException e) {
            LogUtils.getLogger().error(LogUtils.getStackTrace(e));
            return false;
        }
    }

    private boolean isAssignableAdapterView(MethodCall m) {
        try {
            ccAdapterView= CodelessClassPool.getPool().get("android.widget.AdapterView");
            CtClass clazz = m.getMethod().getDeclaringClass();
            return ccAdapterView!=null && clazz!=null?clazz.subtypeOf(ccAdapterView):false;
        } catch (NotFoundException e) {
            LogUtils.getLogger().error(LogUtils.getStackTrace(e));
            return false;
        }
    }

    private boolean isAssignableView(MethodCall m) {
        try {
            // Kept after the first successful lookup and shared by all instances.
            if(ccView==null){
                ccView= CodelessClassPool.getPool().get("android.view.View");
            }
            CtClass clazz = m.getMethod().getDeclaringClass();
            return ccView!=null && clazz!=null?clazz.subtypeOf(ccView):false;
        } catch (NotFoundException e) {
            LogUtils.getLogger().error(LogUtils.getStackTrace(e));
            return false;
        }
    }


    /**
     * 判断是否支持v4包
     */
    private boolean isSupportViewPager(){
        // Only probes whether the pool can resolve the class; the constructor uses the result to
        // decide whether to load the matching listener type.
        try {
            CodelessClassPool.getPool().get("android.support.v4.view.ViewPager");
            return true;
        } catch (Exception e) {
            LogUtils.getLogger().error("v4.ViewPager not found");
            return false;
        }
    }
    //判断是否支持androidX包
    private boolean isSupportAndroidXViewPager(){
        // Same probe for the AndroidX ViewPager, deciding whether the AndroidX listener type is
        // loaded.
        try {
            CodelessClassPool.getPool().get("androidx.viewpager.widget.ViewPager");
            return true;
        } catch (Exception e) {
            LogUtils.getLogger().error("androidX.ViewPager not found");
            return false;
        }
    }
}

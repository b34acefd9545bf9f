/*
 * Wraps jOOR reflection so callers can load a class by name, read or write a field, and call
 * static or instance methods without handling any reflection error. Every method runs one jOOR
 * chain inside a catch of Throwable. On failure it logs only when DEBUG is set and then returns
 * the caller's fallback value, or null, or nothing for setters. The only state shared between
 * calls is the two constants, so the methods can be called in any order.
 */
package com.qh.utils;

import android.util.Log;

import com.qh.dot.DottingEnv;

import org.joor.Reflect;

/**
 * Android反射工具类
 */
public class ReflectUtils {

    private static final String TAG = "qhxx_ReflectUtils";
    /**
     * The Boolean is copied from DottingEnv once, when this class loads, and later reassignments
     * of DottingEnv.DEBUG are not seen here.
     */
    private static final Boolean DEBUG = DottingEnv.DEBUG;

    /**
     * 得到类Class对象。
     *
     * @param className eg: android.icu.util.Calendar
     */
    public static Class<?> getClass(String className) {
        try {
            // A class that cannot be found or loaded ends in the catch, and the method returns
            // null, so callers must null-check the result.
            return Reflect.onClass(className).type();
        } catch (Throwable e) {
            if (DEBUG) Log.d(TAG, "getClass className = (" + className + ") Throwable: " + e);
        }
        return null;
    }

    /**
     * =============================================
     * 类对象的成员变量get/set方法
     * =============================================
     *
     * @param field_name 属性的名字()
     */
    public static Object getFieldObject(Object obj, String field_name, Object failValue) {
        try {
            // jOOR wraps the field value, and get() unwraps it; a missing field or an inaccessible
            // one makes the method return failValue.
            return Reflect.on(obj).field(field_name).get();
        } catch (Throwable e) {
            if (DEBUG) Log.d(TAG, "getFieldObject Throwable: " + e);
            return failValue;
        }
    }

    public static long getFieldLong(Object obj, String field_name, long failValue) {
        try {
            // The cast and the unboxing both run inside the try. A field holding another type,
            // such as an Integer, throws ClassCastException and returns failValue; the value is
            // not converted. A field holding null throws NullPointerException and also returns
            // failValue.
            return (Long) Reflect.on(obj).field(field_name).get();
        } catch (Throwable e) {
            if (DEBUG) Log.d(TAG, "getFieldLong Throwable: " + e);
            return failValue;
        }
    }

    public static int getFieldInt(Object obj, String field_name, int failValue) {
        try {
            // As with the long getter, only a field whose value is an Integer returns its value; a
            // Short, a Long or null all give failValue.
            return (Integer) Reflect.on(obj).field(field_name).get();
        } catch (Throwable e) {
            if (DEBUG) Log.d(TAG, "getFieldInt Throwable: " + e);
            return failValue;
        }
    }

    public static Short getFieldShort(Object obj, String field_name, Short failValue) {
        try {
            // No unboxing happens here, so a field holding null returns null rather than
            // failValue.
            return (Short) Reflect.on(obj).field(field_name).get();
        } catch (Throwable e) {
            if (DEBUG) Log.d(TAG, "getFieldShort Throwable: " + e);
            return failValue;
        }
    }

    public static float getFieldFloat(Object obj, String field_name, float failValue) {
        try {
            return (Float) Reflect.on(obj).field(field_name).get();
        } catch (Throwable e) {
            if (DEBUG) Log.d(TAG, "getFieldFloat Throwable: " + e);
            return failValue;
        }
    }

    public static double getFieldDouble(Object obj, String field_name, double failValue) {
        try {
            return (Double) Reflect.on(obj).field(field_name).get();
        } catch (Throwable e) {
            if (DEBUG) Log.d(TAG, "getFieldDouble Throwable: " + e);
            return failValue;
        }
    }

    public static void setFieldObject(Object obj, String field_name, Object value) {
        try {
            // Failures are swallowed, so the caller cannot tell whether the write took place.
            Reflect.on(obj).set(field_name, value);
        } catch (Throwable e) {
            if (DEBUG) Log.d(TAG, "setFieldObject Throwable: " + e);
        }
    }

    public static void setFieldLong(Object obj, String field_name, long value) {
        try {
            // The long is autoboxed to Long before jOOR sees it, and jOOR then matches it against
            // the field's type.
            Reflect.on(obj).set(field_name, value);
        } catch (Throwable e) {
            if (DEBUG) Log.d(TAG, "setFieldLong Throwable: " + e);
        }
    }

    public static void setFieldInt(Object obj, String field_name, int value) {
        try {
            Reflect.on(obj).set(field_name, value);
        } catch (Throwable e) {
            if (DEBUG) Log.d(TAG, "setFieldInt Throwable: " + e);
        }
    }

    public static void setFieldShort(Object obj, String field_name, Short value) {
        try {
            Reflect.on(obj).set(field_name, value);
        } catch (Throwable e) {
            if (DEBUG) Log.d(TAG, "setFieldShort Throwable: " + e);
        }
    }

    public static void setFieldFloat(Object obj, String field_name, float value) {
        try {
            Reflect.on(obj).set(field_name, value);
        } catch (Throwable e) {
            if (DEBUG) Log.d(TAG, "setFieldFloat Throwable: " + e);
        }
    }

    public static void setFieldDouble(Object obj, String field_name, double value) {
        try {
            Reflect.on(obj).set(field_name, value);
        } catch (Throwable e) {
            if (DEBUG) Log.d(TAG, "setFieldDouble Throwable: " + e);
        }
    }

    /**
     * =============================================
     * 类对象的方法方法调用(类的静态方法、类对象的成员方法、类对象的成员方法)
     * =============================================
     */
    public static Object invokeStaticMethod(Class clazz, String methodName, Object... args) {
        try {
            // jOOR picks the method by name and by the runtime types of args. If no method
            // matches, or the target method throws, the call lands in the catch and returns null.
            // That null looks the same as a method that legitimately returned null.
            return Reflect.onClass(clazz).call(methodName, args).get();
        } catch (Throwable e) {
            // This overload and the String overload log the full stack trace at error level, while
            // invokeMethod logs only the exception's text at debug level.
            if (DEBUG) Log.e(TAG, "invokeStaticMethod Throwable 0:", e);
        }
        return null;
    }

    public static Object invokeStaticMethod(String className, String methodName, Object... args) {
        try {
            // The class name is resolved again on every call; nothing is cached.
            return Reflect.onClass(className).call(methodName, args).get();
        } catch (Throwable e) {
            if (DEBUG) Log.e(TAG, "invokeStaticMethod Throwable:", e);
        }
        return null;
    }

    public static Object invokeMethod(Object obj, String methodName, Object... args) {
        try {
            // Dispatch is on the runtime class of obj, so overrides in subclasses are the ones
            // invoked.
            return Reflect.on(obj).call(methodName, args).get();
        } catch (Throwable e) {
            if (DEBUG) Log.d(TAG, "invokeMethod Throwable: " + e);
        }
        return null;
    }
}

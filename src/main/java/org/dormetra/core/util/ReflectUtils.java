/*
 * Reflection helpers: bean property reads through commons-beanutils, private field access that
 * walks up the class hierarchy, and lookup of a superclass generic type. Checked reflection
 * failures are rethrown through convertReflectionExceptionToUnchecked, which BeanUtils also uses.
 */
package org.dormetra.core.util;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * 反射工具类
 */
public class ReflectUtils {

	/**
	 * 读取 bean 的属性值
	 */
	public static Object getProperty(Object bean, String propertyName) {
		try {
			return PropertyUtils.getProperty(bean, propertyName);
		} catch (Exception e) {
			throw convertReflectionExceptionToUnchecked(e);
		}
	}

	/**
	 * 取得类所声明的父类的第一个泛型参数类型, 无法取得时返回 Object.class
	 */
	@SuppressWarnings("unchecked")
	public static <T> Class<T> getSuperClassGenricType(Class<?> clazz) {
		// Only the direct superclass is examined; e.g. for class UserDao extends
		// EntityDaoHibernate<User, Long> the result is User.class.
		Type genType = clazz.getGenericSuperclass();
		if (genType instanceof ParameterizedType) {
			Type[] params = ((ParameterizedType) genType).getActualTypeArguments();
			// A first argument that is itself parameterized, like List<String>, or that is a type
			// variable is not a Class, so Object.class is returned.
			if (params.length > 0 && params[0] instanceof Class) {
				return (Class<T>) params[0];
			}
		}
		return (Class<T>) Object.class;
	}

	/**
	 * 直接读取对象的字段值, 无视 private 修饰符, 也查找父类的字段
	 */
	public static Object getFieldValue(Object object, String fieldName) {
		try {
			return getAccessibleField(object, fieldName).get(object);
		} catch (Exception e) {
			throw convertReflectionExceptionToUnchecked(e);
		}
	}

	/**
	 * 直接设置对象的字段值, 无视 private 修饰符, 也查找父类的字段
	 */
	public static void setFieldValue(Object object, String fieldName, Object value) {
		try {
			getAccessibleField(object, fieldName).set(object, value);
		} catch (Exception e) {
			throw convertReflectionExceptionToUnchecked(e);
		}
	}

	static Field getAccessibleField(Object object, String fieldName) throws NoSuchFieldException {
		// Starts at the runtime class, so a subclass field hides a superclass field of the same
		// name; the loop ends when getSuperclass returns null above Object.
		for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(fieldName);
				// Lets get and set reach private fields.
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException e) {
				// 继续查找父类
			}
		}
		throw new NoSuchFieldException(fieldName + " in " + object.getClass().getName());
	}

	/**
	 * 将反射时的 checked exception 转换为 unchecked exception
	 */
	public static RuntimeException convertReflectionExceptionToUnchecked(Exception e) {
		// Runtime exceptions are returned as they are, not wrapped.
		if (e instanceof RuntimeException) {
			return (RuntimeException) e;
		}
		if (e instanceof InvocationTargetException) {
			// Unwraps to the exception thrown by the invoked method itself, so its type appears as
			// the cause.
			return new RuntimeException(((InvocationTargetException) e).getTargetException());
		}
		// Lookup and access failures become IllegalArgumentException with the original as cause;
		// anything else becomes a plain RuntimeException.
		if (e instanceof IllegalAccessException || e instanceof NoSuchFieldException || e instanceof NoSuchMethodException) {
			return new IllegalArgumentException(e.getMessage(), e);
		}
		return new RuntimeException(e.getMessage(), e);
	}
}

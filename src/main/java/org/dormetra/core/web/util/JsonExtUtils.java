package org.dormetra.core.web.util;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.codehaus.jackson.map.SerializerFactory;
import org.codehaus.jackson.map.SerializerProvider;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.map.ser.BeanPropertyWriter;
import org.codehaus.jackson.map.ser.BeanSerializerBuilder;
import org.codehaus.jackson.map.ser.CustomSerializerFactory;
import org.codehaus.jackson.map.ser.FilterProvider;
import org.codehaus.jackson.map.ser.StdSerializerProvider;
import org.codehaus.jackson.map.ser.impl.SimpleBeanPropertyFilter;
import org.codehaus.jackson.map.ser.impl.SimpleFilterProvider;

public class JsonExtUtils {

	protected static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static Log logger = LogFactory.getLog(JsonExtUtils.class);
	private ObjectMapper mapper;
	private static ObjectMapper objectMapper = null;

	static class FilteredWriter extends BeanPropertyWriter {
		@Override
		public BeanPropertyWriter withSerializer(
				JsonSerializer<Object> ser) {
			return new FilteredWriter(this, ser);
		}

		public FilteredWriter(BeanPropertyWriter bw,
				JsonSerializer<Object> ser) {
			super(bw, ser);
		}

		public FilteredWriter(BeanPropertyWriter w) {
			super(w);
		}

		@Override
		public void serializeAsField(Object bean, JsonGenerator jgen,
				SerializerProvider prov) throws Exception {
			BzStdSerializerProvider myprov = (BzStdSerializerProvider) prov;
			String[] ignoreProps = myprov.getIgnoreProps();
			HashMap<?, ?> filter = myprov.getCurrentFilter();
			if (ignoreProps != null) {
				if (Arrays.binarySearch(ignoreProps, _name.toString()) < 0) {
					super.serializeAsField(bean, jgen, prov);
				}
			} else if (filter != null) {
				if (filter.containsKey(_name.toString())) {
					Object subfilter = filter.get(_name.toString());
					myprov.pushFilter((subfilter instanceof HashMap ? (HashMap) subfilter
							: null));
					super.serializeAsField(bean, jgen, prov);
					myprov.popFilter();
				}
			} else {
				super.serializeAsField(bean, jgen, prov);
			}
		}
	}

	static class CustomBeanFactory extends CustomSerializerFactory {
		@Override
		protected void processViews(SerializationConfig config,
				BeanSerializerBuilder builder) {
			List<BeanPropertyWriter> list = builder.getProperties();
			for (int i = list.size() - 1; i >= 0; i--) {
				BeanPropertyWriter bw = list.get(i);

				list.set(i, new FilteredWriter(bw));
			}
			super.processViews(config, builder);
		}
	}

	static class BzStdSerializerProvider extends StdSerializerProvider {

		private String[] _ignoreProps;
		private HashMap<?, ?> _filter;

		private Vector<HashMap<?, ?>> _stack = new Vector<HashMap<?, ?>>();

		public BzStdSerializerProvider() {
		}

		public BzStdSerializerProvider(String... ignoreProps) {
			_ignoreProps = ignoreProps;
			if (_ignoreProps != null) {
				Arrays.sort(_ignoreProps);
			}
		}

		public BzStdSerializerProvider(HashMap<?, ?> filter) {
			_filter = filter;
		}

		public BzStdSerializerProvider(SerializationConfig config,
				BzStdSerializerProvider src, SerializerFactory jsf) {
			super(config, src, jsf);
		}

		@Override
		protected StdSerializerProvider createInstance(
				SerializationConfig config, SerializerFactory jsf) {
			BzStdSerializerProvider bsp = new BzStdSerializerProvider(config,
					this, jsf);

			bsp._filter = _filter;
			bsp._ignoreProps = _ignoreProps;

			return bsp;
		}

		public String[] getIgnoreProps() {
			return _ignoreProps;
		}

		public HashMap<?, ?> getCurrentFilter() {
			if (_stack.isEmpty()) {
				return _filter;
			} else {
				return _stack.lastElement();
			}
		}

		public void pushFilter(HashMap<?, ?> filter) {
			_stack.add(filter);
		}

		public void popFilter() {
			if (!_stack.isEmpty()) {
				_stack.removeElement(_stack.lastElement());
			}
		}
	}

	private JsonExtUtils() {
	}

	private synchronized static ObjectMapper objectMapper() {
		if (objectMapper == null) {
			objectMapper = JsonExtUtils.create(
					JsonSerialize.Inclusion.ALWAYS).setDateFormat(
							TIMESTAMP_FORMAT).getMapper();
		}
		return objectMapper;
	}

	/**
	 * Construct a new {@link JsonExtUtils} instance by using a given
	 * inclusion strategy.
	 * 
	 * @param inclusion
	 *            the inclusion strategy to be used
	 */
	private JsonExtUtils(JsonSerialize.Inclusion inclusion) {
		mapper = new ObjectMapper();
		mapper.setSerializationInclusion(inclusion);
		mapper.disable(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES);
		mapper.configure(
				DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false); // 忽略未知字段的json
	}

	/**
	 * Construct a new {@link JsonExtUtils} instance.
	 * 
	 */
	public static JsonExtUtils create() {
		return new JsonExtUtils(JsonSerialize.Inclusion.NON_DEFAULT);
	}

	/**
	 * Construct a new {@link JsonExtUtils} instance by using a given inclusion
	 * strategy.
	 * 
	 * @param inclusion
	 *            the inclusion strategy to be used
	 */
	public static JsonExtUtils create(JsonSerialize.Inclusion inclusion) {
		return new JsonExtUtils(inclusion);
	}

	public static JsonExtUtils create(ObjectMapper mapper) {
		JsonExtUtils jeu = new JsonExtUtils();
		jeu.mapper = mapper;
		return jeu;
	}

	/**
	 * Construct a new {@link JsonExtUtils} instance of the given date format
	 * by using a given inclusion strategy.
	 * 
	 * @param inclusion
	 *            the inclusion strategy to be used
	 * @param pattern
	 *            the date format to be used
	 */
	public static JsonExtUtils create(JsonSerialize.Inclusion inclusion,
			String pattern) {
		return new JsonExtUtils(inclusion).setDateFormat(pattern);
	}

	/**
	 * Sets the date format to serialize and deserialize date using the given
	 * format {@link String}.
	 * 
	 * @param pattern
	 *            the new date format
	 */
	public JsonExtUtils setDateFormat(String pattern) {
		if (StringUtils.isNotBlank(pattern)) {
			DateFormat df = new SimpleDateFormat(pattern);
			mapper.setDateFormat(df);
		}
		return this;
	}

	public ObjectMapper getMapper() {
		return mapper;
	}

	public JsonExtUtils filter(String filterName, String... properties) {
		FilterProvider filterProvider = new SimpleFilterProvider().addFilter(
				filterName, SimpleBeanPropertyFilter
				.serializeAllExcept(properties));
		mapper.setFilters(filterProvider);
		return this;
	}

	public JsonExtUtils addMixInAnnotations(Class<?> target,
			Class<?> mixinSource) {
		mapper.getSerializationConfig().addMixInAnnotations(target, mixinSource);
		mapper.getDeserializationConfig().addMixInAnnotations(target,
				mixinSource);
		return this;
	}

	/**
	 * generic deserialization from JSON object.
	 * 
	 * @param <T>
	 *            the type of the return object
	 * @param jsonString
	 *            the JSON [@link String] to be deserialized
	 * @param clazz
	 *            the clazz which the JSON should be deserialized to
	 * @return T the deserialized object of type clazz
	 */
	public <T> T fromJson(String jsonString, Class<T> clazz) {
		if (StringUtils.isEmpty(jsonString)) {
			return null;
		}

		//清除两边的空格
		jsonString = jsonString.trim();

		try {

			if (jsonString.startsWith("[") && !clazz.isArray() && !Collection.class.isAssignableFrom(clazz)) {
				return (T) mapper.readValue(jsonString, mapper.getTypeFactory().constructCollectionType(List.class, clazz));
			}

			return (T) mapper.readValue(jsonString, clazz);
		} catch (IOException e) {
			logger.warn("parse json string error:" + jsonString, e);
			return null;
		}
	}

	/**
	 * Deserialize a json string to a list of T
	 * 
	 * @param <T>
	 *            the type of the list elements
	 * @param jsonString
	 *            the JSON [@link String] to be deserialized
	 * @param clazz
	 *            the clazz of the list elements
	 * @return the deserialized list, or null if the string is not a JSON array
	 */
	public <T> List<T> fromJsonList(String jsonString, Class<T> clazz) {
		if (StringUtils.isEmpty(jsonString)) {
			return null;
		}
		try {
			if (jsonString.startsWith("[") && jsonString.endsWith("]")) {
				return mapper.readValue(jsonString, mapper.getTypeFactory().constructCollectionType(List.class, clazz));
			} else {
				return null;
			}
		} catch (IOException e) {
			logger.warn("parse json string error:" + jsonString, e);
			return null;
		}
	}

	/**
	 * Serialize any Object to json string format.
	 * 
	 * @param object
	 *            the object to be serialized
	 * @return String the serialized JSON string
	 */
	public String toJson(Object object) {
		try {
			return mapper.writeValueAsString(object);
		} catch (IOException e) {
			logger
			.warn("write to json string error:" + object,
					e);
			return null;
		}
	}

	public static String jsonFromObject(Object bean, boolean incEmptyProp, String... filters) {
		JsonExtUtils jeu = JsonExtUtils.create(objectMapper());
		if(!incEmptyProp) {
			jeu = JsonExtUtils.create(JsonSerialize.Inclusion.NON_EMPTY).setDateFormat(
					TIMESTAMP_FORMAT);
		}
		if (filters != null && filters.length > 0) {

			if (jeu.getMapper() == objectMapper()) {
				jeu = JsonExtUtils.create(JsonSerialize.Inclusion.ALWAYS)
				.setDateFormat(TIMESTAMP_FORMAT);
			}
			ObjectMapper mapper = jeu.getMapper();
			mapper.setSerializerFactory(new CustomBeanFactory());
			try {
				HashMap<?, ?> filterMap = mapper.readValue(filters[0],
						HashMap.class);
				mapper.setSerializerProvider(new BzStdSerializerProvider(
						filterMap));
			} catch (Exception e) {
				mapper.setSerializerProvider(new BzStdSerializerProvider(
						filters));
			}
		}
		return jeu.toJson(bean);
	}
	
	public static String jsonFromObject(Object bean, String... filters) {
		return jsonFromObject(bean, true, filters);
	}

	/**
	 * generic deserialization from JSON object.
	 * 
	 * @param <T>
	 *            the type of the return object
	 * @param jsonString
	 *            the JSON [@link String] to be deserialized
	 * @param clazz
	 *            the clazz which the JSON should be deserialized to
	 * @return T the deserialized object of type clazz
	 */
	public static <T> T objectFromJson(String jsonString, Class<T> clazz) {
		JsonExtUtils jeu = JsonExtUtils.create()
		.setDateFormat(TIMESTAMP_FORMAT);
		return jeu.fromJson(jsonString, clazz);
	}

	/**
	 * Deserialize a json string to a list of T
	 * 
	 * @param <T>
	 *            the type of the list elements
	 * @param jsonString
	 *            the JSON [@link String] to be deserialized
	 * @param clazz
	 *            the clazz of the list elements
	 * @return the deserialized list, or null if the string is not a JSON array
	 */
	public static <T> List<T> objectFromJsonList(String jsonString,
			Class<T> clazz) {
		JsonExtUtils jeu = JsonExtUtils.create()
		.setDateFormat(TIMESTAMP_FORMAT);
		return jeu.fromJsonList(jsonString, clazz);
	}

}

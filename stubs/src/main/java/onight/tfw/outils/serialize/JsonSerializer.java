package onight.tfw.outils.serialize;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/** Stand-in for the onight framework's JSON serializer; hands on to Jackson. */
public class JsonSerializer {
	static final ObjectMapper mapper = new ObjectMapper();

	public static String formatToString(Object bean) throws JsonProcessingException {
		return mapper.writeValueAsString(bean);
	}
}

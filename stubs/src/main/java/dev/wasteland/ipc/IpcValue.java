// Stand-in for Wasteland IPC's IpcValue: params and results.
package dev.wasteland.ipc;

import java.math.BigDecimal;
import java.util.Map;

public sealed interface IpcValue {
	static IpcValue string(String value) {
		return new StringValue(value);
	}

	record StringValue(String value) implements IpcValue {}

	record NumberValue(BigDecimal value) implements IpcValue {}

	record ObjectValue(Map<String, IpcValue> values) implements IpcValue {
		public IpcValue require(String key) {
			IpcValue value = values.get(key);
			if (value == null) throw new IpcException(-32602, "Missing param: " + key);
			return value;
		}
	}
}

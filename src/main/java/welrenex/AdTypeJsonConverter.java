package welrenex;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts between a list of AdRequestParams and a JSON string with one "types" array; both
 * directions throw AdException2 on a JsonException.
 */
public class AdTypeJsonConverter implements Converter {

	private static final Logger log = LoggerFactory.getLogger(AdTypeJsonConverter.class);

	public AdTypeJsonConverter() {
		new JsonHelper();
	}

	/**
	 * An empty list gives an object whose "types" array is empty.
	 */
	public static String toJson(List<AdRequestParams> types) throws AdException2 {
		try {
			JsonObject toRet = new JsonObject();

			JsonArray adTypes = new JsonArray();

			for (AdRequestParams type : types) {
				JsonObject json = new JsonObject();

				json.a("partnerAdSourceAccountId", type.e());

				JsonArray triggers = new JsonArray();

				// Values are written in the list's iteration order, and fromJson reads them back
				// in that same order.
				for (Integer trigger : type.d()) {
					triggers.a(new Integer(trigger));
				}

				json.a("adTypePriority", triggers);
				json.a("firstPercentage", type.h());
				json.a("subsequentPercentage", type.i());
				json.a("partnerAdSourceId", type.c());
				json.a("priority", type.f());
				json.a("refreshInterval", type.g());
				json.a("sourceTypeID", type.b());
				json.a("kitkatRMEnable", type.l());
				json.a("triggerID", type.a());
				json.a("groupID", type.j());
				json.a("groupWeight", type.k());

				adTypes.a(json);
			}

			toRet.a("types", adTypes);

			return toRet.toString();
		} catch (JsonException e) {
			log.error("ERROR:", e);
			throw new AdException2("Failed to convert");
		}
	}

	/**
	 * Returns either every entry or nothing: any JsonException discards the entries already read.
	 */
	public static List<AdRequestParams> fromJson(String jsonStr) throws AdException2 {
		List<AdRequestParams> toRet = new ArrayList<AdRequestParams>();
		try {
			JsonObject json = new JsonObject(jsonStr);

			JsonArray types = json.d("types");

			for (int i = 0; i < types.a(); i++) {
				json = types.d(i);

				String partnerAdSourceAccountId = json.g("partnerAdSourceAccountId");

				JsonArray adTypePriorities = json.d("adTypePriority");

				List<Integer> adTypes = new ArrayList<Integer>();

				for (int j = 0; j < adTypePriorities.a(); j++) {
					int curPriority = adTypePriorities.b(j);
					adTypes.add(curPriority);
				}

				int firstPercentage = json.c("firstPercentage");
				int subsequentPercentage = json.c("subsequentPercentage");
				int partnerAdSouceId = json.c("partnerAdSourceId");
				int priority = json.c("priority");
				int refreshInterval = json.c("refreshInterval");
				int sourceTypeID = json.c("sourceTypeID");
				boolean kitkatRMEnable = json.b("kitkatRMEnable");
				int triggerID = json.c("triggerID");

				// groupID and groupWeight may be absent and default to 1, so JSON stored without
				// them still loads; every other key is read without a presence check.
				int groupID = 1;

				if (json.h("groupID")) {
					groupID = json.c("groupID");
				}
				
				int groupWeight = 1;

				if (json.h("groupWeight")) {
					groupWeight = json.c("groupWeight");
				}

				toRet.add(new AdRequestParams(sourceTypeID, partnerAdSouceId, partnerAdSourceAccountId, priority, refreshInterval, adTypes, triggerID, firstPercentage, subsequentPercentage, kitkatRMEnable, groupID, groupWeight));
			}

		} catch (JsonException e) {
			log.error("ERROR:", e);
			throw new AdException2("Failed to convert");
		}

		return toRet;
	}

	/**
	 * Adapters for the Converter interface; an argument of the wrong type fails with
	 * ClassCastException.
	 */
	@Override
	public Object a(Object object) throws AdException2 {
		return toJson((List<AdRequestParams>) object);
	}

	@Override
	public Object b(Object string) throws AdException2 {
		return fromJson((String) string);
	}
}

/*
 * Parses the "regions" array of a JSON object into MeetingInfoEntity items, using each element's
 * "value" as the name and "id" as the id; other keys are ignored.
 */
package shine.shineplayer.meeting;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class MeetingJsInfoPauser {
	// 解析JSON字符串
	public ArrayList<MeetingInfoEntity> readJsFile(String data) {
		ArrayList<MeetingInfoEntity> pagers = new ArrayList<MeetingInfoEntity>();
		try {
			JSONObject jsonObject = new JSONObject(data);
			JSONArray json = jsonObject.getJSONArray("regions");
			for (int i = 0; i < json.length(); i++) {
				JSONObject jsonObject2 = json.getJSONObject(i);
				
				String name = null;
				String id = null;
				Iterator<String> keys = jsonObject2.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					String value = jsonObject2.getString(key);
					
					if(key.equals("value")){
						name = value;
					}else if(key.equals("id")){
						id = value;
					}
				}
				// An element that lacks either key still becomes an entry, with that field left
				// null.
				pagers.add(new MeetingInfoEntity(name, id));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return pagers;
	}

}

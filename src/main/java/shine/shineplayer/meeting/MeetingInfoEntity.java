/*
 * Plain holder for a meeting's name and id, plus an info string that is set separately.
 */
package shine.shineplayer.meeting;

public class MeetingInfoEntity {
	public String name;// 会议名称
	public String id;
    public String info;
	public MeetingInfoEntity(String name, String id) {
		super();
		this.name = name;
		this.id = id;
	}

	public MeetingInfoEntity() {

	}
}

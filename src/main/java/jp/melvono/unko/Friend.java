/*
 * Holds one friend's record as plain mutable fields with matching getters and setters and no
 * checks. FriendListItemAdapter shows its name and guardian name as text and copies its color,
 * size, food, stretch, fly, smell and two decoration values into an Unko to draw its list icon.
 */
package jp.melvono.unko;

class Friend
{
	private int id_;
	private String name_;
	private long birthday_;
	private int color_;
	private double unko_;
	private double food_;
	private double stretch_;
	/**
	 * Kept as a double, though FriendListItemAdapter truncates it to an int when it fills
	 * Unko.Fly.
	 */
	private double fly_;
	private double smell_;
	private int decoration1_;
	private int decoration2_;
	private String guardian_name_;

	int getID() { return id_; }
	String getName() { return name_; }
	long getBirthday() { return birthday_; }
	int getColor() { return color_; }
	double getUnko() { return unko_; }
	double getFood() { return food_; }
	double getStretch() { return stretch_; }
	double getFly() { return fly_; }
	double getSmell() { return smell_; }
	int getDecoration1() { return decoration1_; }
	int getDecoration2() { return decoration2_; }
	String getGuardianName() { return guardian_name_; }

	void setID(int id) { id_ = id; }
	void setName(String name) { name_ = name; }
	void setBirthday(long birthday) { birthday_ = birthday; }
	void setColor(int color) { color_ = color; }
	void setUnko(double unko) { unko_ = unko; }
	void setFood(double food) { food_ = food; }
	void setStretch(double stretch) { stretch_ = stretch; }
	void setFly(double fly) { fly_ = fly; }
	void setSmell(double smell) { smell_ = smell; }
	void setDecoration1(int decoration) { decoration1_ = decoration; }
	void setDecoration2(int decoration) { decoration2_ = decoration; }
	void setGuardianName(String guardian_name) { guardian_name_ = guardian_name; }
}

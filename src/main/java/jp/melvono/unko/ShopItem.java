/*
 * Plain holder for one shop entry's id, name, price, owned flag and worn flag, with
 * package-private getters and setters that do not check the values.
 */
package jp.melvono.unko;

class ShopItem
{
	private int id_;
	private String name_;
	private int price_;
	private boolean having_;
	private boolean wearing_;

	int getID() {
		return this.id_;
	}
	String getName() {
		return this.name_;
	}
	int getPrice() {
		return this.price_;
	}
	boolean getHaving() {
		return this.having_;
	}
	boolean getWearing() {
		return this.wearing_;
	}

	void setID(int id) {
		this.id_ = id;
	}
	void setName(String name) {
		this.name_ = name;
	}
	void setPrice(int price) {
		this.price_ = price;
	}
	void setHaving(boolean having) {
		this.having_ = having;
	}
	void setWearing(boolean wearing) {
		this.wearing_ = wearing;
	}
}

package com.belsano.helper;

/**
 * An order of the game: its own order id, the amount in fen and what is bought.
 */
public class NBPayInfo {

	private final String cpOrderId;
	private final int amount;
	private final String goodsName;
	private String sdkExtra = "";

	public NBPayInfo(String cpOrderId, int amount, String goodsName) {
		this.cpOrderId = cpOrderId;
		this.amount = amount;
		this.goodsName = goodsName;
	}

	public String getCpOrderId() {
		return cpOrderId;
	}

	public int getAmount() {
		return amount;
	}

	public String getGoodsName() {
		return goodsName;
	}

	public String getSdkExtra() {
		return sdkExtra;
	}

	public void setSdkExtra(String sdkExtra) {
		this.sdkExtra = sdkExtra;
	}

	@Override
	public String toString() {
		return "NBPayInfo{cpOrderId=" + cpOrderId + ", amount=" + amount + ", goodsName=" + goodsName
				+ ", sdkExtra=" + sdkExtra + "}";
	}
}

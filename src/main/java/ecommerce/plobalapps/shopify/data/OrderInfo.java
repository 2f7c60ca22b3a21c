package ecommerce.plobalapps.shopify.data;

/**
 * An order's id and the amount to capture.
 */
public class OrderInfo {

    private String orderId;
    private float amount;

    /**
     * OrderLoader passes "" and 0 when no order has been kept.
     */
    public OrderInfo(String orderId, float amount) {
        this.orderId = orderId;
        this.amount = amount;
    }

    public String getOrderId() {
        return orderId;
    }

    public float getAmount() {
        return amount;
    }
}

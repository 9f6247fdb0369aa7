package Managers.Purchase;

import com.PelneFen.RoomPlanner.RoomPlannerActivity;
import com.PelneFen.RoomPlanner.billing.IabHelper;

/**
 * Base class for representing a store action that needs to happen
 */
public abstract class StoreAction {

    /**
     * This may be null; only getHelper checks for that.
     */
    private PurchaseManager purchaseManager;

    private RoomPlannerActivity activity;

    /**
     * Returns the activity.
     * @return The Room Planner Activity.
     */
    protected RoomPlannerActivity getActivity() {
        return activity;
    }

    /**
     * Gets the Purchase Manager.
     * @return The purchase manager.
     */
    protected PurchaseManager getPurchaseManager() {
        return purchaseManager;
    }

    /**
     * Gets an IAB Helper object.
     * @return The IAB Helper, or null if there is no purchase manager.
     */
    protected IabHelper getHelper() {
        // Callers get null when there is no purchase manager and must handle it.
        if (purchaseManager != null) {
            return purchaseManager.getHelper();
        }
        return null;
    }

    /**
     * Abstract function that needs to be overridden.
     */
    abstract void performAction();

    /**
     * Constructor for object.
     * @param purchaseManager   The purchase manager class for the activity.
     * @param activity          The activity that the object is happening in.
     */
    StoreAction(PurchaseManager purchaseManager, RoomPlannerActivity activity) {
        // Neither argument is checked, so a null purchase manager only shows up later as a null
        // helper.
        this.purchaseManager = purchaseManager;
        this.activity = activity;
    }

}

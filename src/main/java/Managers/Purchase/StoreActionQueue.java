package Managers.Purchase;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Class for handling a queue of asynchronous purchase tasks
 */
public class StoreActionQueue {

    private Queue<StoreAction> queue;

    /**
     * Default constructor.
     */
    StoreActionQueue() {
        queue = new LinkedList<StoreAction>();
    }

    /**
     * Enqueues an action at the end of the queue.
     * @param action Action to enqueue
     */
    public void enqueue(StoreAction action) {
        queue.add(action);
        // An action starts only when it is the sole entry; any later one waits until dequeue
        // removes the current head.
        if (queue.size() == 1) {
            queue.element().performAction();
        }
    }

    /**
     * Removes the head of the queue and starts the next task.
     */
    public void dequeue() {
        // Remove the completed task.
        if (!queue.isEmpty()) {
            // Calling dequeue on an empty queue does nothing.
            queue.remove();
        }

        // Start the next task.
        if (!queue.isEmpty()) {
            queue.element().performAction();
        }
    }
}

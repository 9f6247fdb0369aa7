/*
 * Lists the directions a transfer can have, each with the integer code that progress reports send
 * to Unity: 0 for unknown, 1 for sending and 2 for receiving.
 */
package Cloud;

public enum TransferDirection {
    Unknown(0),
    Tx(1),
    Rx(2);

    private int direction;

    private TransferDirection(int direction){
        this.direction = direction;
    }

    public int getDirection(){
        return direction;
    }
}

package ru.selrovan.smpp;

/**
 * Описывает метод обратного вызова для подключения.
 */
public interface ConnectedListener {
    /**
     * Вызывается после установки соединения.
     *
     * @param con соединение для которого произошел вызов.
     */
    public void connectorConnected(Connector con);
}

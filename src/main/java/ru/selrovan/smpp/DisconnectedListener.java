package ru.selrovan.smpp;

/**
 * Описывает метод обратного вызова для уведомления об отключении.
 */
public interface DisconnectedListener {
    /**
     * Причина разрыва соединения - успешное отключение программы.
     */
    public static final int REASON_SHUTDOWN_CALLED = 0;
    /**
     * Причина разрыва соединения - обрыв связи.
     */
    public static final int REASON_RECEIVER_TERMINATED = 1;
    /**
     * Причина разрыва соединения - ошибка при инициализации.
     */
    public static final int REASON_NOT_CONNECTED_ON_STARTUP = 2;

    /**
     * Вызывается при разрыве соединения.
     *
     * @param con    соединение для которого произошел вызов.
     * @param reason причина, по которой разорвано соединение.
     * @param text   дополнительный текст с комментарием.
     */
    public void connectorDisconnected(Connector con, int reason, String text);

    /**
     * Определяет надо ли пересоединяться.
     *
     * @return true если надо попытаться восстановить соединение, false если пересоединяться не надо.
     */
    public boolean isReconnectRequired();
}

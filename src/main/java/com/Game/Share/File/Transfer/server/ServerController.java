/*
 * Base for the objects a hosting Service drives: start on creation, handleIntent for each start
 * command, destroy at teardown.
 */
package com.Game.Share.File.Transfer.server;

import android.app.Service;
import android.content.Intent;

public abstract class ServerController {
    protected Service service;

    public ServerController(Service service) {
        this.service = service;
    }

    public abstract void start();

    public abstract void handleIntent(Intent intent);

    public abstract void destroy();
}

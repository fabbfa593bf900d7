/*
 * Defines the lifecycle calls a tile receives, and a base class that reaches its host panel.
 * BaseTile gives empty defaults for every call, so subclasses override only the ones they use, and
 * it gets views, context and service through the host.
 */
package com.library.controlcenter.service.tiles;

import android.content.Context;
import android.view.View;

import com.library.controlcenter.service.ControlCenterView;
import com.library.controlcenter.service.ControlService;

/**
 * The interface for Tiles that can be displayed in view.
 */
public interface Tile {

  void startListening();

  void stopListening();

  void show();

  void hide();

  void pause();


  abstract class BaseTile implements Tile {
    final ControlCenterView host;

    public BaseTile(ControlCenterView host) {
      this.host = host;
    }

    public Context getContext() {
      return host.getContext();
    }

    public ControlService getService() {
      return host.getService();
    }

    /**
     * The cast is unchecked: the caller's target type decides T, so a view of the wrong type fails
     * with ClassCastException at the assignment.
     */
    public <T extends View> T findView(int id) {
      return (T) host.findViewById(id);
    }


    @Override
    public void startListening() {

    }

    @Override
    public void stopListening() {

    }

    @Override
    public void show() {

    }

    @Override
    public void pause() {

    }

    @Override
    public void hide() {

    }
  }

}

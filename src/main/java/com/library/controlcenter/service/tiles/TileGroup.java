/*
 * Holds tiles in insertion order and forwards each lifecycle call to every tile in that order, so
 * a group can stand wherever one Tile is expected. Both add methods return the group for chaining.
 */
package com.library.controlcenter.service.tiles;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Keeps a group of Tiles together and forwards each call to all of them.
 */
public final class TileGroup<T extends Tile> implements Tile, Iterable<T> {

  private final ArrayList<T> tiles = new ArrayList<>();

  public <E extends T> TileGroup add(E tile) {
    tiles.add(tile);
    return this;
  }

  /**
   * Elements are appended in argument order; the unchecked cast holds because E extends T.
   */
  public final <E extends T> TileGroup add(E... tiles) {
    for (Tile tile : tiles) {
      this.tiles.add((T) tile);
    }
    return this;
  }

  @Override
  public void show() {
    for (T tile : tiles) {
      tile.show();
    }
  }

  @Override
  public void hide() {
    for (T tile : tiles) {
      tile.hide();
    }
  }

  @Override
  public void startListening() {
    for (T tile : tiles) {
      tile.startListening();
    }
  }

  @Override
  public void stopListening() {
    for (T tile : tiles) {
      tile.stopListening();
    }
  }

  @Override
  public void pause() {
    for (T tile : tiles) {
      tile.pause();
    }
  }

  @Override
  public Iterator<T> iterator() {
    // Returns the list's own iterator, so removing through it removes tiles from the group.
    return tiles.iterator();
  }
}

// Stand-in for ARCore-Location's LocationNodeRender: called on each frame a marker's node updates.
package uk.co.appoly.arcorelocation.rendering;

public interface LocationNodeRender {
    void render(LocationNode node);
}
